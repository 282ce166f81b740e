/*
 * Drives the proxy's built-in pages by sending raw GET requests to its own listening address with
 * a matching Host header, then checks status codes, headers and bodies against what HtmlPages,
 * HelpPage and Messages render. The ProxyTestSupport helpers (request, get, body, status, page,
 * settings, origin, freePort) supply the running proxy and a test origin server. local adds the
 * proxy's own Host to each request, and header reads single values out of the raw answer. Tests
 * that change settings or AppSettings.readOnly restore them in finally blocks, and the last test
 * starts a separate program on its own data folder and port.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The proxy's own pages, asked for on its own address as a browser does. */
class LocalPagesTest extends ProxyTestSupport {
    /**
     * Host header value and URL authority that the proxy answers to; redirects and generated pages
     * are expected to echo exactly this string.
     */
    static final String HOST = "127.0.0.1:" + PORT;

    /**
     * Sends a bare path in the request line rather than an absolute URL, plus the Host header,
     * straight to PORT, and returns the whole raw answer with its headers.
     */
    static String local(String path) throws IOException {
        return request(PORT, "GET " + path + " HTTP/1.1", "Host: " + HOST);
    }

    static String header(String answer, String name) {
        Matcher m = Pattern.compile("\r\n" + name + ": ([^\r]*)").matcher(answer);
        return m.find() ? m.group(1) : null;
    }

    @Test
    void mainPageAndToolFolders() throws Exception {
        assertEquals(HtmlPages.mainPage(), body(local("/")));
        for (String page : new String[] {"documentation", "search", "history", "mirror", "update", "proxyConfiguration"}) {
            String answer = local("/" + page);
            assertEquals(302, status(answer));
            assertEquals("http://" + HOST + "/" + page + "/", header(answer, "Location"));
        }
    }

    @Test
    void listingErrorSetupAndLogOptionsFollowTheSettings() throws Exception {
        // One found page and one 404 page, each requested again after the settings change so both
        // logs have a candidate entry.
        page("/opt/page.html", ex -> send(ex, 200, "text/html", "<html>p</html>"));
        page("/opt/gone", ex -> send(ex, 404, "text/plain", "no"));
        get(origin() + "/opt/page.html");
        // Turns off directory icons, reload links and both logs, and names an upstream proxy; each
        // assertion below checks one of these values.
        settings("dirIcons", "false", "showReloadLinks", "false", "defaultProxy", "up.example:3128",
            "logRequests", "false", "logOutput", "false");
        try {
            String domains = body(get("http://assistant-home.example/"));
            // The domain listing must still link the static 14.png image but must not contain the
            // text ?dir' once dirIcons is off.
            assertTrue(domains.contains("http://static.example/14.png") && !domains.contains("?dir'"), domains);
            // The error page for a port nobody listens on, asked for through the proxy, must not
            // carry the [392] text under these settings.
            assertFalse(body(get("http://127.0.0.1:" + freePort() + "/x.html")).contains("[392]"));
            assertTrue(body(local("/proxyConfiguration/")).contains("[34] up.example:3128"));
            get(origin() + "/opt/page.html?2");
            get(origin() + "/opt/gone");
            // Both addresses were requested after logging was switched off, so neither may appear
            // in its log folder.
            assertFalse(ReportsTest.logged(Logger.onlineDir, origin() + "/opt/page.html?2"));
            assertFalse(ReportsTest.logged(Logger.fileNotFoundDir, origin() + "/opt/gone"));
        } finally {
            // Runs even when an assertion fails and passes null for every key changed above, so
            // later tests do not inherit these values.
            settings("dirIcons", null, "showReloadLinks", null, "defaultProxy", null, "logRequests", null,
                "logOutput", null);
        }
    }

    @Test
    void pacScriptAndSearchPlugin() throws Exception {
        String pac = local("/proxy.pac");
        // The PAC script is typed as Latin-1, and its body must return the proxy's own host and
        // port.
        assertEquals("application/x-ns-proxy-autoconfig; charset=ISO-8859-1", header(pac, "Content-Type"));
        assertTrue(body(pac).contains("return 'PROXY " + HOST + "';"), pac);
        String xml = local("/searchPlugin.xml");
        assertEquals("application/opensearchdescription+xml; charset=UTF-8", header(xml, "Content-Type"));
        // The search template points at the local /search/ folder, leaves {searchTerms} for the
        // browser to fill and keeps a trailing * in the query.
        assertTrue(body(xml).contains("template='http://" + HOST + "/search/?q={searchTerms}*'"), xml);
    }

    /** Each page's style sheets, images and icon come back typed; each page family gets its sheet. */
    @Test
    void everyStyleAndImageThePagesLinkIsServed() throws Exception {
        // Pages are rendered with readOnly set, and the flag is cleared in finally even if a link
        // check fails.
        AppSettings.readOnly = true;
        try {
            // Maps each page to a text that its first linked style sheet must contain. The start,
            // version and help pages share one marker, and mirror, history and update share
            // another.
            Map<String, String> sheets = Map.of("/", ".private", "/?version", ".private", "/?help", ".private",
                "/proxyConfiguration/", "a.test", "/htmlValidator.html", "#content ul table",
                "/mirror/", "#content .a", "/history/", "#content .a", "/update/", "#content .a");
            for (Map.Entry<String, String> page : sheets.entrySet()) {
                // Collects every single-quoted href or src value ending in .css, .png or .ico;
                // group 2 is that extension, which decides the expected Content-Type.
                Matcher link = Pattern.compile("(?:href|src)='([^']+\\.(css|png|ico))'").matcher(body(local(page.getKey())));
                boolean first = true;
                while (link.find()) {
                    String url = link.group(1).startsWith("http") ? link.group(1)
                        : "http://" + HOST + (link.group(1).startsWith("/") ? "" : "/") + link.group(1);
                    String answer = get(url);
                    assertEquals(200, status(answer), page.getKey() + " links " + url);
                    String type = header(answer, "Content-Type");
                    assertTrue(type.startsWith(link.group(2).equals("css") ? "text/css" : "image/"), url + " " + type);
                    // Only the first style sheet on a page is checked for the page's marker; later
                    // sheets just need to be served as text/css.
                    if (first && link.group(2).equals("css")) {
                        assertTrue(body(answer).contains(page.getValue()), page.getKey() + " gets " + url);
                        first = false;
                    }
                }
            }
        } finally {
            AppSettings.readOnly = false;
        }
        // Sheets and an image asked for on outside hosts through the proxy are also answered, the
        // sheets with their content and 14.png as image/png.
        assertTrue(body(get("http://static.example/lsr.css")).contains("tr.g"));
        assertTrue(body(get("http://static.example/lsd.css")).contains("#d a"));
        assertEquals("image/png", header(get("http://acme.example/14.png"), "Content-Type"));
        // A sheet or image that the proxy does not have sends the browser back to the bare host
        // with 302; the Location has no trailing slash.
        for (String unknown : new String[] {"/logo.png", "/other.css"}) {
            String answer = local(unknown);
            assertEquals(302, status(answer), unknown);
            assertEquals("http://" + HOST, header(answer, "Location"));
        }
    }

    @Test
    void versionAndHelp() throws Exception {
        // The version page's table must end with the AppSettings version string followed by fixed
        // text.
        assertTrue(body(local("/?version")).contains(AppSettings.version + " 2017</table>"));
        assertEquals(HelpPage.render(true), body(local("/?help")));
    }

    @Test
    void documentationFilesAndBookmarks() throws Exception {
        // Files are written straight into the live documentation folder, including a sub folder
        // with an index page for the redirect check below.
        File doc = Settings.instance.docDir;
        new File(doc, "sub").mkdirs();
        Files.writeString(new File(doc, "guide.html").toPath(),
            "<html><head><title>g</title></head><body><p>Proxy 127.0.0.1:8080 \u00fcber</p></body></html>");
        Files.writeString(new File(doc, "sub/notes.txt").toPath(), "port 8080");
        Files.writeString(new File(doc, "sub/index.html").toPath(), "<html></html>");

        String answer = local("/documentation/guide.html");
        // Content-Length is compared with the UTF-8 byte count of everything after the blank line,
        // so the ü in the body must count as two bytes, not one character.
        byte[] bytes = answer.substring(answer.indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.UTF_8);
        assertEquals(Integer.toString(bytes.length), header(answer, "Content-Length"));
        assertTrue(body(answer).contains("<body>\n<a id='infobar'"), answer);
        assertTrue(body(answer).contains("Proxy " + HOST + " \u00fcber"), answer);
        assertEquals("port 8080", body(local("/documentation/sub/notes.txt")));
        assertTrue(body(local("/bookmark/guide.html")).contains("127.0.0.1:8080 \u00fcber"));

        // A missing file in a folder that has index.html redirects to that index. A missing file
        // in a folder that does not exist redirects without the /documentation prefix. A missing
        // bookmark is a plain 404.
        assertEquals("http://" + HOST + "/documentation/sub/index.html",
            header(local("/documentation/sub/none.html"), "Location"));
        assertEquals("http://" + HOST + "/other/none.html", header(local("/documentation/other/none.html"), "Location"));
        assertEquals(404, status(local("/bookmark/none.html")));
    }

    @Test
    void proxySetupPages() throws Exception {
        // Pattern of a time stamp the page embeds: four digits, a word and two digits, then three
        // dot-separated digit pairs after an underscore. It is blanked out in both copies before
        // comparing.
        String stamp = "\\d{4}-\\w+-\\d{2}_\\d{2}\\.\\d{2}\\.\\d{2}";
        // The bare folder renders proxyConfigPage with argument 1 and SafariLan with 11. An
        // unknown name such as Other redirects back to the folder with a relative Location.
        assertEquals(HtmlPages.proxyConfigPage(1, false), body(local("/proxyConfiguration/")));
        assertEquals(HtmlPages.proxyConfigPage(11, false).replaceAll(stamp, ""),
            body(local("/proxyConfiguration/SafariLan")).replaceAll(stamp, ""));
        assertEquals("/proxyConfiguration/", header(local("/proxyConfiguration/Other"), "Location"));
    }

    @Test
    void validatorShowsFetchedPageOrMessage() throws Exception {
        page("/checked.html", ex -> send(ex, 200, "text/html; charset=UTF-8", "<p>checked body</p>"));
        String url = origin() + "/checked.html";
        // The address to check is URL-encoded into the url parameter. The page echoes it into the
        // form field and appends the fetched body right after </form>.
        String shown = body(local("/htmlValidator.html?url=" + URLEncoder.encode(url, "UTF-8")));
        assertTrue(shown.contains("value='" + url + "' />"), shown);
        assertTrue(shown.contains("</form><p>checked body</p></div>"), shown);

        // An absent, empty or malformed url each give message 422 on its own line.
        for (String query : new String[] {"", "?url=", "?url=nonsense"}) {
            assertTrue(body(local("/htmlValidator.html" + query)).contains("\n" + Messages.get(422) + "<br />"), query);
        }
        // A well-formed address on a closed port gives message 421 with a link. The apostrophe
        // appended after the query must appear as &#39; in both the href and the link text.
        String closed = "http://127.0.0.1:" + freePort() + "/x?n=O";
        assertTrue(body(local("/htmlValidator.html?url=" + closed + "'Brien")).contains(
            Messages.get(421) + "<br /><a href='" + closed + "&#39;Brien'>" + closed + "&#39;Brien</a>"));
    }

    /** A program started on a data folder with replacement pages serves them, and ?exit ends it. */
    @Test
    void customPagesAndExit() throws Exception {
        // Uses its own data folder, port and secure port so that it does not clash with the test
        // proxy; files in config/pages replace the validator and history pages.
        File data = Files.createTempDirectory("pages").toFile();
        int port = freePort();
        new File(data, "config/pages").mkdirs();
        Files.writeString(new File(data, "config/settings.properties").toPath(),
            "port=" + port + "\nsecurePort=" + freePort() + "\n");
        Files.writeString(new File(data, "config/pages/validator.html").toPath(), "own validator");
        Files.writeString(new File(data, "config/pages/history.html").toPath(), "own history");
        // Starts Main in a separate headless JVM on the same class path, with all its output
        // captured to out.log in the data folder.
        Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "unnamed.Main", data.getPath())
            .redirectErrorStream(true).redirectOutput(new File(data, "out.log")).start();
        try {
            // Polls the port up to 100 times, 100 ms apart (about 10 seconds), until a connect
            // succeeds; if it never does, the requests below fail instead.
            for (int i = 0; i < 100; ++i) {
                try (Socket probe = new Socket("127.0.0.1", port)) {
                    break;
                } catch (IOException notYet) {
                    Thread.sleep(100);
                }
            }
            String host = "Host: 127.0.0.1:" + port;
            assertEquals("own validator", body(request(port, "GET /htmlValidator.html HTTP/1.1", host)));
            assertEquals("own history", body(request(port, "GET /history/ HTTP/1.1", host)));
            // No replacement file exists for search, so the built-in page is served.
            assertTrue(body(request(port, "GET /search/ HTTP/1.1", host)).startsWith("<!DOCTYPE"));
            // ?exit answers Exit, and then the process must end within 10 seconds with status 0.
            // destroy in finally stops it if an assertion failed first.
            assertEquals("Exit", body(request(port, "GET /?exit HTTP/1.1", host)));
            assertTrue(program.waitFor(10, TimeUnit.SECONDS));
            assertEquals(0, program.exitValue());
        } finally {
            program.destroy();
        }
    }
}
