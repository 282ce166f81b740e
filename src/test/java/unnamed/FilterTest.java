/*
 * Drives the HTML filter chain, the block list, the exclusion patterns and the restricted pages
 * through the proxy, and also checks UrlPattern, ContentFilter and FilterChain directly. Tests
 * change the shared Settings.instance and its config. reset runs after each test and puts back the
 * revalidate option, link rewriting, exclusion filters, block list, restricted pages, login and
 * auth handler. Page tests read their results from the answer body, the cache file, the origin's
 * hit count or a captured log.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The HTML filter chain, the block list, the exclusions and the restricted pages. */
class FilterTest extends ProxyTestSupport {
    /**
     * Both values are captured when the class loads, so reset can restore restrictedPages after a
     * test replaces it.
     */
    static final PageSource CONFIG = Settings.instance.config;
    static final ContentFilter[] RESTRICTED = Settings.instance.restrictedPages;

    @AfterEach
    void reset() throws Exception {
        settings("revalidate", null);
        CONFIG.rewriteLinks = false;
        CONFIG.filters = new UrlPattern[0];
        Settings.instance.blockList = new ContentFilter[0];
        Settings.instance.restrictedPages = RESTRICTED;
        Settings.instance.restrictedLogin = null;
        AuthHandler.instance = null;
    }

    @Test
    void rewrittenPageGetsTheFrameAndTheCacheKeepsTheOriginal() throws Exception {
        // With rewriteLinks on, a navigation div linking to the folder's _listing.html is inserted
        // right after <body>, and a style block is placed before </head>. The cache file still
        // ends with the page exactly as the origin sent it.
        CONFIG.rewriteLinks = true;
        String page = "<html><head><title>t</title></head><body><p>text</p></body></html>";
        page("/f/page.html", ex -> send(ex, 200, "text/html", page));
        String answer = body(get(origin() + "/f/page.html"));
        assertTrue(answer.contains("<body><div id='n' class='m0'><a href='" + origin() + "/f/_listing.html'>"), answer);
        assertTrue(answer.contains("<style type='text/css'>") && answer.indexOf("<style") < answer.indexOf("</head>"));
        assertTrue(Files.readString(cached("/f/page.html").toPath()).endsWith("\r\n\r\n" + page));
    }

    @Test
    void changedPageShowsChangeMarksAgainstTheOldCopy() throws Exception {
        // revalidate together with Cache-Control: max-age=0 makes the second GET fetch the page
        // again and compare it to the cached copy. The changed text is wrapped in <s class='c'>,
        // the changed script is left unmarked, and no navigation div appears while rewriteLinks is
        // off.
        settings("revalidate", "true");
        String[] text = {"<html><body><p>kept</p><p>old words</p><script>var a;</script></body></html>"};
        page("/c/page.html", ex -> send(ex, 200, "text/html", text[0]));
        get(origin() + "/c/page.html");
        text[0] = text[0].replace("old words", "new words").replace("var a", "var b");
        String answer = body(get(origin() + "/c/page.html", "Cache-Control: max-age=0"));
        assertTrue(answer.contains("<p>kept</p><p><s class='c'>new words</s></p><script>var b;</script>"), answer);
        assertFalse(answer.contains("id='n'"));

        // The third round shows that change marks and the navigation div appear together once
        // rewriteLinks is on.
        CONFIG.rewriteLinks = true;
        text[0] = text[0].replace("new words", "newer words");
        answer = body(get(origin() + "/c/page.html", "Cache-Control: max-age=0"));
        assertTrue(answer.contains("<div id='n' class='m1'>") && answer.contains("<s class='c'>newer words</s>"), answer);
    }

    @Test
    void excludedPagePassesUnfiltered() throws Exception {
        CONFIG.rewriteLinks = true;
        CONFIG.filters = UrlPattern.parse("127.0.0.1/x/");
        page("/x/page.html", ex -> send(ex, 200, "text/html", "<html><body>plain</body></html>"));
        assertEquals("<html><body>plain</body></html>", body(get(origin() + "/x/page.html")));
    }

    @Test
    void bodyTheChainCannotUseIsLoggedAndSentAsItCame() throws Exception {
        CONFIG.rewriteLinks = true;
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(zipped)) {
            zip.write("<html><body>x</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        // The origin sends HTML with Content-Encoding gzip. Per the assertions, the proxy relays
        // the compressed bytes unchanged and logs an entry naming gzip.
        page("/z/page.html", ex -> {
            ex.getResponseHeaders().set("Content-Type", "text/html");
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
            ex.sendResponseHeaders(200, zipped.size());
            ex.getResponseBody().write(zipped.toByteArray());
            ex.close();
        });
        StringBuilder log = new StringBuilder();
        LogSink sink = LogSink.instance;
        // LogSink.instance is swapped for a collector during the request and restored in finally,
        // so other tests keep the normal sink.
        LogSink.instance = new LogSink() {
            @Override
            public void write(String text) {
                log.append(text);
            }
        };
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(origin() + "/z/page.html")
                .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", PORT)));
            // HttpURLConnection does not inflate gzip on its own, so the bytes read must equal the
            // compressed body exactly.
            assertArrayEquals(zipped.toByteArray(), connection.getInputStream().readAllBytes());
        } finally {
            LogSink.instance = sink;
        }
        assertTrue(log.toString().contains("([1070]: gzip)"), log.toString());
    }

    @Test
    void blockedAddressGetsTheBlockedPageAndIsNeverFetched() throws Exception {
        // An address on the block list gets a 404 page that names the matching entry in a table
        // cell, and the origin count stays at 0.
        Settings.instance.blockList = ContentFilter.parse("blockList", "127.0.0.1/ads/");
        page("/ads/banner.html", ex -> send(ex, 200, "text/html", "<html>ad</html>"));
        String answer = get(origin() + "/ads/banner.html");
        assertEquals(404, status(answer));
        assertTrue(body(answer).contains("<td>127.0.0.1/ads/</td>"), answer);
        assertEquals(0, hits("/ads/banner.html"));
    }

    @Test
    void restrictedPagesNeedTheLoginAndAuthorizationGoesToTheHandler() throws Exception {
        Settings.instance.restrictedPages = ContentFilter.parse("restrictedPages", "127.0.0.1/private/");
        Settings.instance.restrictedLogin = "user:secret";
        String[] handed = new String[1];
        AuthHandler.instance = new AuthHandler() {
            @Override
            void handle(HostInfo location, String authorization) {
                handed[0] = authorization;
            }
        };
        page("/private/page.html", ex -> send(ex, 200, "text/html", "<html>mine</html>"));
        String denied = get(origin() + "/private/page.html");
        // Without Authorization the proxy answers 401 with a Basic challenge whose realm is the
        // host name.
        assertEquals(401, status(denied));
        assertTrue(denied.contains("WWW-Authenticate: Basic realm=\"127.0.0.1\""), denied);

        // The copy is written into the cache by hand because restricted pages are served only from
        // the cache; the final check of 0 origin hits confirms it.
        Files.createDirectories(cached("/private/").toPath());
        Files.writeString(cached("/private/page.html").toPath(), "HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\nmine");
        String login = "Authorization: Basic dXNlcjpzZWNyZXQ=";
        // With the Authorization header the stored copy is served and the header value is passed
        // to AuthHandler.instance. A restricted page with no copy redirects to the folder listing.
        assertEquals("mine", body(get(origin() + "/private/page.html", login)));
        assertTrue(handed[0].endsWith("Basic dXNlcjpzZWNyZXQ="), handed[0]);
        assertTrue(get(origin() + "/private/other.html", login).contains("Location: " + origin() + "/private/_listing.html"));
        assertEquals(0, hits("/private/page.html"), "restricted pages come from the cache alone");
    }

    @Test
    void validatorShowsThePageAsTheFiltersRenderIt() throws Exception {
        CONFIG.rewriteLinks = true;
        page("/v/page.html", ex -> send(ex, 200, "text/html", "<html><body>checked</body></html>"));
        // htmlValidator.html on the proxy's own host takes a url parameter and returns the page as
        // the filters render it, with the navigation div right after the style block.
        String answer = body(get("http://127.0.0.1:" + PORT + "/htmlValidator.html?url=" + origin() + "/v/page.html"));
        assertTrue(answer.contains("</style><div id='n' class='m0'>") && answer.contains("checked</body></html>"), answer);
    }

    @Test
    void exclusionPatternRules() {
        // The string holds two entries, split on the comma and the spaces. Domains match whole
        // names only, so "exam" fails. The path /news/ matches anything below it but not "/". The
        // query id=1 also matches id=12 but not a missing query. "*" matches any domain, any path
        // and no query. An empty string gives zero patterns.
        UrlPattern[] patterns = UrlPattern.parse(" example/news/?id=1 , *\n");
        assertTrue(patterns[0].matchesDomain("example") && !patterns[0].matchesDomain("exam"));
        assertTrue(patterns[0].matchesPath("/news/2024/") && !patterns[0].matchesPath("/"));
        assertTrue(patterns[0].matchesQuery("id=12") && !patterns[0].matchesQuery(null));
        assertTrue(patterns[1].matchesDomain("other") && patterns[1].matchesPath("/") && patterns[1].matchesQuery(null));
        assertEquals(0, UrlPattern.parse("").length);
    }

    @Test
    void blockListMatchingRules() {
        // A host entry matches the host and its subdomains whatever the scheme or port, but not a
        // host that only ends in the same letters, such as badads. An entry with a path matches
        // paths that start with it: /pixel.gif hits and /page does not.
        ContentFilter[] list = ContentFilter.parse("blockList", "ads.example.com tracker.net/pixel");
        assertEquals(list[0], ContentFilter.find(list, new HostInfo("https://ads.example.com:8443/x")));
        assertEquals(list[0], ContentFilter.find(list, new HostInfo("http://cdn.ads.example.com/")));
        assertNull(ContentFilter.find(list, new HostInfo("http://badads.example.com/")));
        assertEquals(list[1], ContentFilter.find(list, new HostInfo("http://tracker.net/pixel.gif")));
        assertNull(ContentFilter.find(list, new HostInfo("http://tracker.net/page")));
    }

    @Test
    void marksFindWholeWordsInTextOnly() {
        // The chain is built with null and apply accepts this HTML body. Marking "cache" wraps
        // whole-word matches found in text in <i class='w'>, so "Cache" is marked and "caches" is
        // not. The title, the class attribute and the script stay untouched.
        FilterChain chain = new FilterChain(null);
        ResponseBody body = new ResponseBody(("<html><head><title>Cache</title></head><body class='cache'>"
            + "<p>A Cache, caches.</p><script>cache()</script></body></html>").getBytes(), null);
        assertTrue(chain.apply(body, new HostInfo("http://h/"), CONFIG));
        chain.applyMarks(false, new String[] {"cache", ""}, 0);
        String marked = body.toString();
        assertTrue(marked.contains("<p>A <i class='w'>Cache</i>, caches.</p><script>cache()</script>"), marked);
        assertTrue(marked.contains("<title>Cache</title>") && marked.contains("class='cache'>"));
    }
}
