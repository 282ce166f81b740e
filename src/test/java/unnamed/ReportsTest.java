/*
 * Exercises the report files the proxy writes and the pages that its own address (OWN) serves for
 * them. It covers the live history under Logger's online, offline and fileNotFound folders, stored
 * reports under DATA/report, and the history, mirror and update pages that list, show, replay and
 * delete them. Reports are written as optional key=value lines, a blank line, then raw request
 * records that each end in a blank line. logged parses a report with HistoryReader and looks for a
 * URL. Tests that switch program-wide state (online mode, blockAll, AppSettings.readOnly) undo it
 * in finally blocks, since all tests share one running program.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The history reports the proxy writes, and the history, mirror and update tools that show them. */
class ReportsTest extends ProxyTestSupport {
    /**
     * Requests for the proxy's own port are answered by the program itself; these tests reach the
     * tool pages through it.
     */
    static final String OWN = "http://127.0.0.1:" + PORT;

    /**
     * Matches the whole URL string, query included, against every record the reader parsed from
     * the file.
     */
    static boolean logged(File report, String url) {
        HistoryReader reader = new HistoryReader();
        reader.read(report);
        return reader.records.stream().anyMatch(r -> r.location.toString().equals(url));
    }

    /**
     * The path is relative to DATA/report, so report("mirror/site/m", …) writes
     * DATA/report/mirror/site/m, which the proxy shows at /mirror/site/m.
     */
    static File report(String path, String text) throws Exception {
        File file = new File(DATA, "report/" + path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * Each record ends in a blank line, so records can simply be concatenated; the reports show
     * the absolute URL of the request line.
     */
    static String record(String url) {
        return "GET " + url + " HTTP/1.1\nHost: x\n\n";
    }

    @Test
    void servedRequestsGoIntoTheLiveReports() throws Exception {
        page("/rep/ok.html", ex -> send(ex, 200, "text/html", "<html>ok</html>"));
        page("/rep/gone", ex -> send(ex, 404, "text/plain", "no"));
        get(origin() + "/rep/ok.html");
        get(origin() + "/rep/gone");
        // A port from freePort has no listener once its socket is closed, so the proxy's
        // connection is refused; the test expects a 404 and an entry in the offline report only,
        // not the online one.
        String down = "http://127.0.0.1:" + freePort() + "/down";
        assertEquals(404, status(get(down)));
        assertTrue(logged(Logger.onlineDir, origin() + "/rep/ok.html"));
        assertTrue(logged(Logger.fileNotFoundDir, origin() + "/rep/gone"));
        assertTrue(logged(Logger.offlineDir, down));
        assertFalse(logged(Logger.onlineDir, down));
    }

    @Test
    void deniedAndWantedAddressesGoIntoTheOfflineReport() throws Exception {
        get(OWN + "/?isOnline=no");
        try {
            String wanted = origin() + "/rep/wanted";
            String page = body(get(wanted));
            // In offline mode an uncached page answers with a link that adds its URL to the
            // offline history.
            assertTrue(page.contains("/history/offline?url=" + wanted), page);
            String offline = body(get(OWN + "/history/offline?url=" + wanted));
            assertTrue(offline.contains(wanted) && offline.contains("[386]"), offline);
            assertTrue(logged(Logger.offlineDir, wanted));
            // Once the URL is in the offline history, the page no longer offers the link and shows
            // the [401] text instead.
            page = body(get(wanted));
            assertFalse(page.contains("/history/offline?url="), "already in the offline history");
            assertTrue(page.contains("[401]"));

            // With blockAll every request is denied, and the test expects the denied URL in the
            // offline report as well.
            settings("blockAll", "true");
            get(origin() + "/rep/denied");
            assertTrue(logged(Logger.offlineDir, origin() + "/rep/denied"));
        } finally {
            settings("blockAll", null);
            get(OWN + "/?isOnline=yes");
        }
    }

    @Test
    void historyListsReportsShowsRecordsAndDeletesThem() throws Exception {
        String root = body(get(OWN + "/history/"));
        assertTrue(root.contains("href='offline'") && root.contains("href='online'")
            && root.contains("href='fileNotFound'"), root);
        // Writes straight into the live offline report, without any request going through the
        // proxy.
        Logger.instance.record("http://wanted.example/live");
        String live = body(get(OWN + "/history/offline"));
        assertTrue(live.contains("http://wanted.example/live</a>"), live);
        // Each record link carries the report's file; the page is HTML, so & appears as &amp;.
        assertTrue(live.contains("&amp;file=history/offline'"));
        assertEquals(200, status(get(OWN + "/history/fileNotFound")));

        // The leading blank line means no header keys; the two records get pointers 0 and 1, so
        // b.example is pointer 1.
        File old = report("history/offline-old/day 1", "\n" + record("http://a.example/") + record("http://b.example/"));
        // The space in "day 1" appears in links as '+', and the proxy decodes it back when the
        // link is followed.
        assertTrue(body(get(OWN + "/history/offline-old/")).contains("href='day+1'"));
        String shown = body(get(OWN + "/history/offline-old/day+1"));
        assertTrue(shown.contains("/?pointer=1&amp;file=history/offline-old/day 1'>http://b.example/</a>"), shown);
        // "?report" deletes the shown report and redirects to its folder.
        String gone = get(OWN + "/history/offline-old/day+1?report");
        assertEquals(302, status(gone));
        assertTrue(gone.contains("Location: /history/offline-old/"));
        assertFalse(old.exists());
    }

    @Test
    void recordLinkOpensTheRecordedRequestAndBadPointerGivesLinkError() throws Exception {
        page("/rep/one", ex -> send(ex, 200, "text/plain", "first"));
        page("/rep/two", ex -> send(ex, 200, "text/plain", "second"));
        report("mirror/site/r", "title=x\n\n" + record(origin() + "/rep/one") + record("nothing://x")
            + record(origin() + "/rep/two"));
        // The proxy answers this host itself, so the request never needs the name to resolve.
        String link = "http://assistant-home.example/?pointer=1&file=mirror/site/r";
        assertEquals("second", body(get(link)));
        String bad = body(get(link.replace("pointer=1", "pointer=2")));
        assertTrue(bad.contains("[400]"), bad);
    }

    @Test
    void mirrorListsReportsAndShowsMissingOnes() throws Exception {
        report("mirror/site/m", "\n" + record("http://m.example/"));
        // A report under mirror/fileNotFound is listed without the "?load" link that reports under
        // mirror/site get.
        File missing = report("mirror/fileNotFound/lost", "\n" + record("http://lost.example/"));
        assertTrue(body(get(OWN + "/mirror/site/")).contains("href='m'"));
        String shown = body(get(OWN + "/mirror/site/m"));
        assertTrue(shown.contains("?pointer=0&amp;file=mirror/site/m'>http://m.example/") && shown.contains("m?load"));
        String lost = body(get(OWN + "/mirror/fileNotFound/lost"));
        assertTrue(lost.contains("http://lost.example/") && !lost.contains("?load"), lost);
        assertEquals(302, status(get(OWN + "/mirror/fileNotFound/lost?report")));
        assertFalse(missing.exists());
    }

    @Test
    void updateShowsSendsAndDeletesTheReportAndItsArchive() throws Exception {
        // The updateArchiv key names a folder under DATA/archive that belongs to this report.
        String text = "updateArchiv=old1\n\n" + record("http://u.example/");
        File file = report("update/run/u1", text);
        File archive = new File(DATA, "archive/old1");
        archive.mkdirs();
        Files.writeString(new File(archive, "page.html").toPath(), "old");
        String shown = body(get(OWN + "/update/run/u1"));
        assertTrue(shown.contains("u1?archiv") && shown.contains("file=update/run/u1'>http://u.example/"), shown);
        String sync = get(OWN + "/update/run/u1?sync");
        // "?sync" returns the report text exactly as stored, header lines included.
        assertEquals(text, body(sync));
        // "?archiv" deletes only the archive folder and redirects; the report itself stays until
        // "?report".
        assertEquals(302, status(get(OWN + "/update/run/u1?archiv")));
        assertFalse(archive.exists());
        assertTrue(file.exists());
        get(OWN + "/update/run/u1?report");
        assertFalse(file.exists());
        report("update/fileNotFound/f", "\n" + record("http://f.example/"));
        String missing = body(get(OWN + "/update/fileNotFound/f"));
        assertTrue(missing.contains("http://f.example/") && !missing.contains("?sync"), missing);
    }

    @Test
    void pathsOutsideTheReportFolderGoBackAndReadOnlyGivesNotices() throws Exception {
        assertNotNull(report("update/u2", "\n"));
        // %2f is an encoded slash; a path that climbs out of the report folder is redirected to
        // the tool's root instead of being served, so the settings file, with its port= line,
        // never shows up.
        String escape = get(OWN + "/update/..%2f..%2fconfig%2fsettings.properties?sync");
        assertTrue(escape.contains("Location: /update/") && !escape.contains("port="), escape);
        assertTrue(get(OWN + "/mirror/..%2f..%2fconfig/").contains("Location: /mirror/"));
        assertTrue(get(OWN + "/history/offline-x/..%2f..%2f..%2fconfig%2fsettings.properties")
            .contains("Location: /history/offline-x/"));
        // readOnly is one static flag for the whole program; while it is set, each tool page shows
        // its own notice text, and the finally block clears it again for other tests.
        AppSettings.readOnly = true;
        try {
            assertTrue(body(get(OWN + "/history/")).contains("[385]"));
            assertTrue(body(get(OWN + "/mirror/")).contains("[384]"));
            assertTrue(body(get(OWN + "/update/u2")).contains("[383]"));
        } finally {
            AppSettings.readOnly = false;
        }
    }
}
