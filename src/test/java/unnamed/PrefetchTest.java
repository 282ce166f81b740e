/*
 * Tests the prefetcher by writing request records into report files under DATA, asking the proxy
 * to load each report with ?load, and waiting on TaskQueue.INSTANCE until its workers and queue
 * are empty. Results are read from the cache files (cached), the origin's hit counts (hits) and
 * the request headers the origin recorded (SEEN, read through last). Each report gets a fresh name
 * from the shared counter reports, so no load reuses a file. Some tests use their own HttpServer
 * from server, which can be stopped to show that later answers come from the cache alone.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** ?load on a report queues its addresses, and the prefetcher loads them into the cache. */
class PrefetchTest extends ProxyTestSupport {
    /**
     * Counts the reports written so far; the pre-increment in load names them pf1, pf2 and so on.
     */
    static int reports;

    /** Writes a report of the kind with one request record per URL and asks the program to load it. */
    static String load(String kind, String... urls) throws Exception {
        // A header line and a blank line, then one GET record per URL, each followed by a blank
        // line. Paths starting with / are made absolute against origin(), so a URL /a is written
        // as GET <origin>/a HTTP/1.1.
        StringBuilder sb = new StringBuilder("date=1\n\n");
        for (String url : urls) {
            sb.append("GET ").append(url.startsWith("/") ? origin() + url : url).append(" HTTP/1.1\nHost: x\n\n");
        }
        // The kind is the folder under report/, such as history/online-old, mirror or update, and
        // also begins the ?load path.
        String name = kind + "/pf" + ++reports;
        File report = new File(DATA, "report/" + name);
        report.getParentFile().mkdirs();
        Files.writeString(report.toPath(), sb);
        String answer = get("http://127.0.0.1:" + PORT + "/" + name + "?load");
        assertEquals(200, status(answer));
        return answer;
    }

    /** Waits until every worker has ended. */
    static void idle() throws Exception {
        // Polls every 50 ms for at most 200 rounds (about 10 seconds) while any worker is active
        // or any task is queued. The assertion then fails the test if workers are still active.
        for (int i = 0; i < 200 && (TaskQueue.INSTANCE.activeCount > 0 || !TaskQueue.INSTANCE.tasks.isEmpty()); ++i) {
            Thread.sleep(50);
        }
        assertEquals(0, TaskQueue.INSTANCE.activeCount);
    }

    static java.util.Map<String, String> last(String path) {
        // Returns the most recent request the origin saw for the path; get throws
        // NoSuchElementException if there was none.
        return SEEN.stream().filter(s -> s.get("path").equals(path)).reduce((a, b) -> b).get();
    }

    static HttpServer server() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress. The cached thread
        // pool serves requests in parallel, which the worker-limit test relies on.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    @Test
    void loadOfEachReportKindCachesItsAddressesForUseWithTheOriginStopped() throws Exception {
        HttpServer own = server();
        String base = "http://127.0.0.1:" + own.getAddress().getPort();
        own.createContext("/", ex -> send(ex, 200, "text/plain", "page " + ex.getRequestURI()));
        // Each load answer carries, after its tag, the number of addresses written to that report:
        // 2, 1 and 1.
        assertTrue(load("history/online-old", base + "/h1", base + "/h2").contains("[379] 2"));
        assertTrue(load("mirror", base + "/m").contains("[378] 1"));
        assertTrue(load("update", base + "/u").contains("[377] 1"));
        // All fetches have finished before the origin is stopped, so each page must now come from
        // the cache.
        idle();
        own.stop(0);
        for (String path : new String[] {"/h1", "/h2", "/m", "/u"}) {
            assertEquals("page " + path, body(get(base + path)));
        }
    }

    @Test
    void linksAreCachedAndRedirectsFollowedButNotForever() throws Exception {
        // The sheet's url() image, the redirect target and one page link further on are expected
        // to be fetched; last.html, two links deep, is not.
        page("/pf/s.css", ex -> send(ex, 200, "text/css", "p { background: url('img/i.png') }"));
        page("/pf/img/i.png", ex -> send(ex, 200, "image/png", "PNG"));
        page("/pf/moved", ex -> {
            ex.getResponseHeaders().set("Location", "target.html");
            send(ex, 302, "text/html", "");
        });
        page("/pf/target.html", ex -> send(ex, 200, "text/html", "<a href='next.html'>target</a>"));
        page("/pf/next.html", ex -> send(ex, 200, "text/html", "<a href='last.html'>next</a>"));
        page("/pf/loop", ex -> {
            ex.getResponseHeaders().set("Location", "/pf/loop");
            send(ex, 302, "text/html", "");
        });
        // loop redirects to itself, and exactly 20 hits show that its redirects are followed a
        // limited number of times.
        load("mirror", "/pf/s.css", "/pf/moved", "/pf/loop");
        idle();
        // A cache file holds the stored answer head before the body, so the check reads the end of
        // the file.
        assertTrue(Files.readString(cached("/pf/img/i.png").toPath()).endsWith("\r\n\r\nPNG"));
        assertTrue(Files.readString(cached("/pf/target.html").toPath()).endsWith("target</a>"));
        assertTrue(cached("/pf/next.html").isFile(), "a page link one level down");
        assertEquals(0, hits("/pf/last.html"), "two levels down");
        // The target is requested with the redirecting address as Referer, and the redirect itself
        // leaves no cache file.
        assertEquals(origin() + "/pf/moved", last("/pf/target.html").get("referer"));
        assertFalse(cached("/pf/moved").exists());
        assertEquals(20, hits("/pf/loop"));
    }

    @Test
    void cachedCopyIsRevalidatedAsItsAgeAndTheAnswerSay() throws Exception {
        // Status, Last-Modified value and body shared with the handler, changed between loads to
        // steer the origin's answer.
        String[] answer = {"200", "Tue, 01 Dec 2026 10:00:00 GMT", "v1"};
        page("/pf/r.txt", ex -> {
            ex.getResponseHeaders().set("Last-Modified", answer[1]);
            send(ex, Integer.parseInt(answer[0]), "text/plain", answer[2]);
        });
        File file = cached("/pf/r.txt");
        load("update", "/pf/r.txt");
        idle();
        // A second load right after the first finds a fresh copy and makes no request, so the hit
        // count stays at 1.
        load("update", "/pf/r.txt");
        idle();
        assertEquals(1, hits("/pf/r.txt"), "a fresh copy is kept without a request");

        // A 304 with an empty body keeps the aged copy, and the request carried the stored
        // Last-Modified as If-Modified-Since.
        answer[0] = "304";
        answer[2] = "";
        assertEquals("v1", revalidate(file));
        assertEquals("Tue, 01 Dec 2026 10:00:00 GMT", last("/pf/r.txt").get("if-modified-since"));
        // A 200 whose Last-Modified matches the stored copy still leaves v1; only a changed
        // Last-Modified lets v2 replace it. Four hits in all: the first load and three
        // revalidations.
        answer[0] = "200";
        answer[2] = "v2";
        assertEquals("v1", revalidate(file), "an unchanged Last-Modified keeps the copy");
        answer[1] = "Wed, 02 Dec 2026 10:00:00 GMT";
        assertEquals("v2", revalidate(file), "a new answer replaces it");
        assertEquals(4, hits("/pf/r.txt"));
    }

    /** Ages the cached copy, loads it again and gives its body; the copy must be stamped anew. */
    static String revalidate(File file) throws Exception {
        // Sets the file time two hours back (7,200,000 ms) to age the copy. After the load the
        // time must fall within the last minute, even when the body stayed the same.
        file.setLastModified(System.currentTimeMillis() - 7200000L);
        load("update", "/pf/r.txt");
        idle();
        assertTrue(file.lastModified() > System.currentTimeMillis() - 60000L);
        // body is applied to the whole file, which holds the stored head before the content.
        return body(Files.readString(file.toPath()));
    }

    @Test
    void offlineNothingIsRequested() throws Exception {
        page("/pf/off.txt", ex -> send(ex, 200, "text/plain", "off"));
        // online is cleared around the load and restored in finally; nothing may be requested or
        // cached while it is off.
        Settings.instance.online = false;
        try {
            load("mirror", "/pf/off.txt");
            idle();
        } finally {
            Settings.instance.online = true;
        }
        assertEquals(0, hits("/pf/off.txt"));
        assertFalse(cached("/pf/off.txt").exists());
    }

    @Test
    void twoFetchesOfOneAddressAreKeptApart() throws Exception {
        page("/pf/slow.txt", ex -> {
            try {
                // Each answer takes 1.5 seconds, so both queued fetches and the browser request
                // overlap; still only one request may reach the origin.
                Thread.sleep(1500);
            } catch (InterruptedException ignored) {
            }
            send(ex, 200, "text/plain", "slow");
        });
        load("mirror", "/pf/slow.txt");
        load("mirror", "/pf/slow.txt");
        assertEquals("slow", body(get(origin() + "/pf/slow.txt")));
        idle();
        assertEquals(1, hits("/pf/slow.txt"));
    }

    @Test
    void failedFetchLeavesNoFileAndFreesTheAddress() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        page("/pf/cut.txt", ex -> {
            // The first answer announces 100 bytes but sends 4 and closes, which cuts the
            // transfer. Later answers announce exactly 4, so a browser request after the failure
            // gets whol.
            ex.sendResponseHeaders(200, calls.incrementAndGet() == 1 ? 100 : 4);
            ex.getResponseBody().write("whole".substring(0, 4).getBytes());
            ex.close();
        });
        load("mirror", "/pf/cut.txt");
        idle();
        File file = cached("/pf/cut.txt");
        // Neither the cache file nor its .part file may be left behind by the cut fetch.
        assertFalse(file.exists() || new File(file.getPath() + ".part").exists());
        // The browser request must finish within 5 seconds, so the failed fetch left nothing
        // holding the address.
        long start = System.currentTimeMillis();
        assertEquals("whol", body(get(origin() + "/pf/cut.txt")));
        assertTrue(System.currentTimeMillis() - start < 5000, "no wait for a lock left behind");
    }

    @Test
    void atMostTenWorkersRunAtOnce() throws Exception {
        AtomicInteger running = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        AtomicInteger total = new AtomicInteger();
        HttpServer own = server();
        // Each request raises running, records the highest value in most, holds for 300 ms and
        // then lowers running.
        own.createContext("/", ex -> {
            total.incrementAndGet();
            most.accumulateAndGet(running.incrementAndGet(), Math::max);
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            running.decrementAndGet();
            send(ex, 200, "text/plain", "w");
        });
        String[] first = new String[8];
        String[] second = new String[8];
        for (int i = 0; i < 8; ++i) {
            first[i] = "http://127.0.0.1:" + own.getAddress().getPort() + "/a" + i;
            second[i] = "http://127.0.0.1:" + own.getAddress().getPort() + "/b" + i;
        }
        // Two reports of 8 addresses each queue 16 fetches together; all 16 must arrive, with at
        // most 10 in progress at once.
        load("mirror", first);
        load("mirror", second);
        idle();
        own.stop(0);
        assertEquals(16, total.get());
        assertTrue(most.get() <= 10, most + " at once");
    }
}
