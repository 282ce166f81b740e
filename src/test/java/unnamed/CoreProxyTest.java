/*
 * Runs the proxy end to end: each test registers a handler on the local origin with page, sends
 * raw HTTP through the proxy on PORT, and then checks three things: the answer text, the cache
 * file under the first root, and what the origin recorded in SEEN. The inherited helpers (get,
 * request, status, body, cached, hits, settings) work on state shared by all tests. For that
 * reason, options changed with settings or on Settings.instance are put back in a finally block.
 * The private helpers read a response head byte by byte, send a request that accepts gzip, inflate
 * a body, and find the newest request the origin saw for a path.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

/** The listener, the cache and the request rewriting, through a real socket. */
class CoreProxyTest extends ProxyTestSupport {

    /**
     * The body "<html>hello</html>" is 18 bytes, which is why the relayed head must carry
     * Content-Length: 18. The cache file holds the whole response: status line and headers first,
     * then the blank line and the body. Checking both ends of the stored text shows that head and
     * body were stored together.
     */
    @Test
    void getIsRelayedWholeAndStored() throws Exception {
        page("/a/page.html", ex -> send(ex, 200, "text/html", "<html>hello</html>"));
        String answer = get(origin() + "/a/page.html");
        assertEquals(200, status(answer));
        assertTrue(answer.contains("Content-Length: 18"));
        assertEquals("<html>hello</html>", body(answer));
        String stored = Files.readString(cached("/a/page.html").toPath());
        assertTrue(stored.startsWith("HTTP/1.1 200") && stored.endsWith("\r\n\r\n<html>hello</html>"), stored);
    }

    /**
     * Passing 0 to sendResponseHeaders makes the JDK server send a chunked body, so the three
     * flushed writes arrive as separate chunks that the proxy must join into part0part1part2.
     */
    @Test
    void chunkedBodyArrivesWholeAndQueryGoesIntoFileName() throws Exception {
        page("/chunk", ex -> {
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, 0);
            for (int i = 0; i < 3; ++i) {
                ex.getResponseBody().write(("part" + i).getBytes());
                ex.getResponseBody().flush();
            }
            ex.close();
        });
        String answer = get(origin() + "/chunk?x=1/2");
        assertEquals("part0part1part2", body(answer));
        // The query stays in the file name. In "chunk?x=1/2" the question mark becomes %3f and the
        // slash %2f, so the whole thing is one file in the host's top folder.
        assertTrue(new File(cached("/") , "chunk%3fx=1%2f2").isFile());
    }

    @Test
    void postBodyReachesOrigin() throws Exception {
        page("/form", ex -> send(ex, 200, "text/plain", "got it"));
        // The request ends with a blank line and then the 7-byte body a=1&b=2, which matches the
        // Content-Length: 7 header.
        String answer = request(PORT, "POST " + origin() + "/form HTTP/1.1", "Host: x",
            "Content-Type: application/x-www-form-urlencoded", "Content-Length: 7", "", "a=1&b=2");
        assertEquals("got it", body(answer.replace("\r\n\r\na=1", "")));
        // last returns the map the origin recorded for the newest request to this path, so method
        // and body show what the proxy forwarded.
        Map<String, String> seen = last("/form");
        assertEquals("POST", seen.get("method"));
        assertEquals("a=1&b=2", seen.get("body"));
    }

    @Test
    void freshCopyComesFromCacheAndOldOneIsRevalidated() throws Exception {
        page("/fresh.txt", ex -> {
            if (ex.getRequestHeaders().getFirst("If-Modified-Since") != null) {
                ex.sendResponseHeaders(304, -1);
                ex.close();
                return;
            }
            ex.getResponseHeaders().set("Last-Modified", "Tue, 01 Dec 2026 10:00:00 GMT");
            send(ex, 200, "text/plain", "v1");
        });
        get(origin() + "/fresh.txt");
        // The first GET stored v1. This second one falls within the fresh time, so it is answered
        // from the cache and the origin count stays at 1.
        assertEquals("v1", body(get(origin() + "/fresh.txt")));
        assertEquals(1, hits("/fresh.txt"));

        File file = cached("/fresh.txt");
        // Back-dating the cache file by 7200000 ms (two hours) makes the copy old. The proxy must
        // then send If-Modified-Since with the stored Last-Modified value. The origin answers 304,
        // the cached v1 is served, and the file's time is set to now, which the check allows
        // within the last 60000 ms.
        file.setLastModified(System.currentTimeMillis() - 7200000L);
        assertEquals("v1", body(get(origin() + "/fresh.txt")));
        assertEquals(2, hits("/fresh.txt"));
        assertEquals("Tue, 01 Dec 2026 10:00:00 GMT", last("/fresh.txt").get("if-modified-since"));
        assertTrue(file.lastModified() > System.currentTimeMillis() - 60000L, "re-stamped");

        // The new handler ignores If-Modified-Since and answers 200 with v2. This shows that a
        // full answer during revalidation replaces the stored copy rather than being relayed
        // alone.
        page("/fresh.txt", ex -> send(ex, 200, "text/plain", "v2"));
        file.setLastModified(System.currentTimeMillis() - 7200000L);
        assertEquals("v2", body(get(origin() + "/fresh.txt")));
        assertTrue(Files.readString(file.toPath()).endsWith("v2"));
    }

    @Test
    void unreachableOriginGivesCopyOrNotFoundPage() throws Exception {
        // freePort gives a port where nothing listens, so every connection to that origin fails.
        int closed = freePort();
        // The copy is placed where the proxy looks for it: host folder, then "__" plus the port,
        // then the path, under the first root. It is written as a full HTTP response and
        // back-dated so the proxy tries the origin first and falls back to the copy.
        File copy = new File(Settings.instance.config.roots[0], "127.0.0.1/__" + closed + "/kept.txt");
        copy.getParentFile().mkdirs();
        Files.writeString(copy.toPath(), "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 4\r\n\r\nkept");
        copy.setLastModified(System.currentTimeMillis() - 7200000L);
        String answer = get("http://127.0.0.1:" + closed + "/kept.txt");
        assertEquals(200, status(answer));
        assertEquals("kept", body(answer));

        // With no stored copy for none.html, the proxy answers with its own 404 page.
        answer = get("http://127.0.0.1:" + closed + "/none.html");
        assertEquals(404, status(answer));
        assertTrue(body(answer).contains("404 [413]"), answer);
    }

    @Test
    void requestHeadersAreRewritten() throws Exception {
        page("/headers", ex -> send(ex, 200, "text/plain", "ok"));
        // settings takes name and value pairs; the finally block passes null for each one so later
        // tests do not inherit these options.
        settings("rewriteUserAgent", "true", "userAgentMode", "1", "userAgent", "Tester", "stripReferer", "true",
            "keepCookies", "false");
        try {
            get(origin() + "/headers?1", "User-Agent: Browser/1", "Referer: http://elsewhere.example/",
                "Cookie: a=b", "If-None-Match: x", "Range: bytes=0-1", "Accept-Encoding: gzip, br");
            Map<String, String> seen = last("/headers?1");
            // In user agent mode 1, the configured text replaces the browser's User-Agent
            // outright.
            assertEquals("Tester", seen.get("user-agent"));
            assertNull(seen.get("referer"));
            assertNull(seen.get("cookie"));
            assertNull(seen.get("if-none-match"));
            assertNull(seen.get("range"));
            assertEquals("gzip", seen.get("accept-encoding"));

            // In mode 0 the configured text is appended to the browser's value. When the browser
            // sends no User-Agent, it is appended to "Mozilla/4.0 (compatible)" instead.
            settings("userAgentMode", "0");
            get(origin() + "/headers?2", "User-Agent: Browser/1");
            assertEquals("Browser/1 Tester", last("/headers?2").get("user-agent"));
            get(origin() + "/headers?3");
            assertEquals("Mozilla/4.0 (compatible) Tester", last("/headers?3").get("user-agent"));
        } finally {
            settings("rewriteUserAgent", null, "userAgentMode", null, "userAgent", null, "stripReferer", null,
                "keepCookies", null);
        }
    }

    @Test
    void headGetsHeadersAlone() throws Exception {
        page("/head.txt", ex -> {
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            // Passing -1 to sendResponseHeaders sends no body. The proxy must forward the HEAD
            // method and return only the head.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        String answer = request(PORT, "HEAD " + origin() + "/head.txt HTTP/1.1", "Host: x");
        assertEquals(200, status(answer));
        assertEquals("", body(answer));
        assertEquals("HEAD", last("/head.txt").get("method"));
    }

    @Test
    void redirectKeepsLocation() throws Exception {
        // A 302 answer is relayed with its Location header exactly as the origin sent it, relative
        // path included.
        page("/moved", ex -> {
            ex.getResponseHeaders().set("Location", "/target");
            send(ex, 302, "text/html", "moved");
        });
        String answer = get(origin() + "/moved");
        assertEquals(302, status(answer));
        assertTrue(answer.contains("Location: /target"), answer);
    }

    @Test
    void keepAliveServesTwoRequestsAndOwnHostGetsLocalPage() throws Exception {
        page("/ka.txt", ex -> send(ex, 200, "text/plain", "alive"));
        // Two requests share one socket. Each answer must say Connection: keep-alive and carry
        // exactly 5 body bytes. Reading only those bytes with readNBytes leaves the stream
        // positioned at the start of the next response.
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            for (int i = 0; i < 2; ++i) {
                out.write(("GET " + origin() + "/ka.txt HTTP/1.1\r\nHost: x\r\nProxy-Connection: keep-alive\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                String head = new String(readHead(in), StandardCharsets.ISO_8859_1);
                assertTrue(head.contains("Connection: keep-alive"), head);
                assertEquals("alive", new String(in.readNBytes(5), StandardCharsets.ISO_8859_1));
            }
        }
        // A request addressed to the proxy's own host and port is answered by the proxy itself
        // with its local page, which holds an element with id content.
        String main = get("http://127.0.0.1:" + PORT + "/");
        assertEquals(200, status(main));
        assertTrue(main.contains("id='content'"));
    }

    @Test
    void connectionKeepAliveKeepsTheConnectionOpen() throws Exception {
        page("/ka2.txt", ex -> send(ex, 200, "text/plain", "alive"));
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            socket.setSoTimeout(10000);
            // The first pass sends Connection: keep-alive alone and the second adds
            // Proxy-Connection. Either form must keep the connection open for the next pass.
            for (String extra : new String[] {"", "Proxy-Connection: keep-alive\r\n"}) {
                socket.getOutputStream().write(("GET " + origin() + "/ka2.txt HTTP/1.1\r\nHost: x\r\n"
                    + "Connection: keep-alive\r\n" + extra + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                String head = new String(readHead(socket.getInputStream()), StandardCharsets.ISO_8859_1);
                assertTrue(head.contains("Connection: keep-alive"), head);
                assertEquals("alive", new String(socket.getInputStream().readNBytes(5), StandardCharsets.ISO_8859_1));
            }
        }
    }

    @Test
    void largeMultipartBodyReachesTheOriginWhole() throws Exception {
        page("/upload", ex -> send(ex, 200, "text/plain", "stored"));
        // The body is 500000 x characters plus the multipart framing. The origin must receive the
        // same Content-Length and identical bytes, so the whole body has to be copied across, not
        // just its start.
        String data = "--b\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\n" + "x".repeat(500000) + "\r\n--b--\r\n";
        String answer = request(PORT, "POST " + origin() + "/upload HTTP/1.1", "Host: x",
            "Content-Type: multipart/form-data; boundary=b", "Content-Length: " + data.length(), "", data);
        assertTrue(answer.endsWith("stored"), answer);
        assertEquals(Integer.toString(data.length()), last("/upload").get("content-length"));
        assertEquals(data, last("/upload").get("body"));
    }

    @Test
    void freshTimeCompressionAndChunksFollowTheSettings() throws Exception {
        page("/opt.html", ex -> send(ex, 200, "text/html", "<html>opt</html>"));
        // With htmlTtl at 1, a 10 ms pause is enough for the stored HTML to count as old, so the
        // second GET reaches the origin again. compressOutput gzips only for clients that send
        // Accept-Encoding: gzip.
        settings("htmlTtl", "1", "compressOutput", "true");
        try {
            get(origin() + "/opt.html");
            Thread.sleep(10);
            assertEquals("<html>opt</html>", body(get(origin() + "/opt.html")), "no gzip unless asked for");
            assertEquals(2, hits("/opt.html"), "a copy older than htmlTtl is fetched again");
            String zipped = gzipRequest("/opt.html");
            assertTrue(zipped.contains("Content-Encoding: gzip"), zipped);
            assertEquals("<html>opt</html>", gunzip(body(zipped)));

            // With chunkedOutput on, the gzipped body comes as one data chunk. The body starts
            // with a size line and ends with the terminating "\r\n0\r\n\r\n", which is 7
            // characters. So the text between the first CRLF and the last 7 characters is the gzip
            // data.
            settings("timeoutSeconds", "0", "chunkedOutput", "true");
            String chunked = gzipRequest("/opt.html");
            assertTrue(chunked.contains("Transfer-Encoding: chunked"), chunked);
            String chunk = body(chunked);
            assertTrue(chunk.endsWith("\r\n0\r\n\r\n"));
            assertEquals("<html>opt</html>", gunzip(chunk.substring(chunk.indexOf("\r\n") + 2, chunk.length() - 7)));
        } finally {
            settings("htmlTtl", null, "compressOutput", null, "timeoutSeconds", null, "chunkedOutput", null);
        }
    }

    /**
     * No keep-alive header is sent, and readAllBytes reads until the proxy closes the socket. The
     * test therefore relies on the proxy closing after one response.
     */
    private static String gzipRequest(String path) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            socket.getOutputStream().write(("GET " + origin() + path + " HTTP/1.1\r\nHost: x\r\nAccept-Encoding: gzip\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * ISO-8859-1 maps each byte to exactly one char and back, so body text read this way turns
     * back into the exact gzip bytes.
     */
    private static String gunzip(String data) throws Exception {
        return new String(new GZIPInputStream(new ByteArrayInputStream(data.getBytes(StandardCharsets.ISO_8859_1)))
            .readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    @Test
    void clientFilterModesAndAlternativeAcceptLoop() throws Exception {
        page("/who", ex -> send(ex, 200, "text/plain", "you"));
        Settings settings = Settings.instance;
        try {
            settings.clientFilterMode = 1;
            settings.allowedRanges = new AllowedRange[] {new AllowedRange("10.0.0.0", "10.0.0.255")};
            assertEquals("", get(origin() + "/who"));
            settings.allowedRanges = new AllowedRange[] {new AllowedRange("127.0.0.0", "127.0.0.255")};
            assertEquals("you", body(get(origin() + "/who")));
            settings.clientFilterMode = 2;
            assertEquals("you", body(get(origin() + "/who")));
        } finally {
            settings.clientFilterMode = 0;
        }
        int port = freePort();
        // flags is set to 8 only while a second ProxyServer starts on a fresh port and for the 200
        // ms pause. It is then cleared so other tests see 0, and the new server must still relay
        // the request.
        AppSettings.flags = 8;
        ProxyServer server = new ProxyServer("127.0.0.1", port);
        server.start();
        Thread.sleep(200);
        AppSettings.flags = 0;
        assertEquals("you", body(request(port, "GET " + origin() + "/who HTTP/1.1", "Host: x")));
    }

    /**
     * Reading one byte at a time until CRLF CRLF ensures no body byte is consumed. A stream that
     * ends before the blank line fails the test instead of looping.
     */
    private static byte[] readHead(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream head = new java.io.ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            int c = in.read();
            assertFalse(c < 0, "connection closed");
            head.write(c);
        }
        return head.toByteArray();
    }

    /**
     * Scans all of SEEN and keeps the final match, so it returns the newest request for the path,
     * or null when the origin never saw one.
     */
    private static Map<String, String> last(String path) {
        Map<String, String> found = null;
        for (Map<String, String> seen : SEEN) {
            if (seen.get("path").equals(path)) {
                found = seen;
            }
        }
        return found;
    }
}
