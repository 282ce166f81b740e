/*
 * Checks the listing pages the proxy builds from its cache. One is the domain page at HOME, with
 * its letter index, query parser and site table. The others are the folder _listing.html pages
 * with sort, view, paging, filter, folder icon and index redirect. fill runs once to populate the
 * cache, using a proxy script that sends the invented hosts to the local origin. value and shown
 * pull the query box value and the shown count out of a page by regex.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Compilable;
import javax.script.ScriptEngineManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The listing pages of the cached sites, over a cache filled through the proxy. */
class ListingTest extends ProxyTestSupport {
    /**
     * Requests for this address are answered by the proxy with its domain page instead of being
     * fetched.
     */
    static final String HOME = "http://assistant-home.example/";
    static String dir;

    /**
     * Caches 101 sites zq000.test to zq100.test plus www.zq000.test and shop.zq000.org (a proxy
     * script sends them to the local origin), and a folder /ls/many/ of the origin itself.
     */
    @BeforeAll
    static void fill() throws Exception {
        // Every path under /ls/ gets an answer typed by its suffix: GIF, plain text or HTML. Paths
        // containing "big" get 500 extra spaces, which makes zbig.html the largest file for the
        // size sort.
        page("/ls/", ex -> {
            String path = ex.getRequestURI().getPath();
            send(ex, 200, path.endsWith(".gif") ? "image/gif" : path.endsWith(".txt") ? "text/plain" : "text/html",
                "<html>" + path + " hello world" + (path.contains("big") ? " ".repeat(500) : "") + "</html>");
        });
        // The compiled script is a constant expression returning a PROXY line for the origin's
        // port, so every invented host is fetched from the origin. It is set back to null in
        // finally so later requests go direct.
        Settings.instance.proxyResolver = new ProxyResolver(((Compilable) new ScriptEngineManager()
            .getEngineByName("js")).compile("'PROXY 127.0.0.1:" + ORIGIN.getAddress().getPort() + "'"));
        try {
            for (int i = 0; i <= 100; ++i) {
                get(String.format("http://zq%03d.test/ls/", i));
            }
            get("http://www.zq000.test/ls/");
            get("http://shop.zq000.org/ls/");
        } finally {
            Settings.instance.proxyResolver = null;
        }
        // The folder then holds p00 to p11 (12 pages), zbig, deep/d1, notes.txt and pic.gif, which
        // the listing tests count on.
        dir = origin() + "/ls/many/";
        for (String name : new String[] {"p00", "p01", "p02", "p03", "p04", "p05", "p06", "p07", "p08", "p09", "p10",
            "p11", "zbig", "deep/d1"}) {
            get(dir + name + ".html");
        }
        get(dir + "notes.txt");
        get(dir + "pic.gif");
        get(origin() + "/ls/");
        get(origin() + "/ls/sub/inner/x.html");
    }

    static String value(String page) {
        // Returns the value of the input box of size 18. It returns null when the box has no value
        // attribute, and "none" when the page has no such box.
        Matcher m = Pattern.compile("size='18'(?: value='([^']*)')? /></td><td width='100%'").matcher(page);
        return m.find() ? m.group(1) : "none";
    }

    static int shown(String page) {
        // Returns the number that follows the [1074] text, or -1 when the page has none.
        Matcher m = Pattern.compile("\\[1074\\] (\\d+) ").matcher(page);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    @Test
    void domainPageLayoutFollowsTheNumberOfSites() throws Exception {
        String all = body(get(HOME));
        // The index lists zq100 with a ?d link. The letter z carries the title 101, the count of
        // its sites, and following ?z lists the sites under that letter.
        assertTrue(all.contains("<a href='http://assistant-home.example?d=zq100'>zq100</a><br />"), all);
        assertTrue(all.contains("<a href='http://assistant-home.example?z' title='101'>z</a>"));
        assertTrue(body(get(HOME + "?z")).contains("?d=zq042'>"));

        // zq0* covers zq000 to zq099, giving 100 rows; zq00* covers zq000 to zq009, giving 10.
        String table = body(get(HOME + "?q=zq0*"));
        assertEquals(100, shown(table));
        assertTrue(table.contains("<a href='http://assistant-home.example?domain=zq000'>zq000</a>"));
        assertTrue(table.contains("<a href='http://zq001.test/_listing.html'>ls</a>"));

        String sites = body(get(HOME + "?q=zq00*"));
        assertEquals(10, shown(sites));
        assertTrue(sites.contains("<a href='http://www.zq000.test'>www.</a></td><td class='dt'>"
            + "<a href='http://www.zq000.test'>zq000<b>.test</b>"), sites);

        String one = body(get(HOME + "?domain=zq000"));
        assertEquals(3, shown(one));
        assertTrue(one.contains("<a href='http://shop.zq000.org/_listing.html'>ls</a>"));
        assertEquals(3, shown(body(get(HOME + "?d=zq000"))));
        String single = get(HOME + "?d=zq005");
        assertEquals(302, status(single));
        assertTrue(single.contains("Location: http://zq005.test/_listing.html\r\n"));
    }

    @Test
    void domainQueryParserBranches() throws Exception {
        String[][] cases = {{"zq0", "zq0", "100"}, {"*q100", "*q100", "1"}, {"*q05*", "*q05*", "10"},
            {"www.zq007.test", "zq007.test", "1"}, {"zq007.test.", "zq007.test", "1"}, {"zq*.org", "zq*.org", "1"},
            {"*.org", ".org", "1"}, {".test", ".test", "101"}, {"127.0.0.1", "127.0.0.1", "1"},
            {"zq.123", "zq", "101"}, {"*", null, null}, {".", null, null}, {"a/b", null, null}};
        for (String[] c : cases) {
            String page = body(get(HOME + "?q=" + c[0]));
            assertEquals(c[1], value(page), c[0]);
            if (c[2] != null) {
                assertEquals(Integer.parseInt(c[2]), shown(page), c[0]);
            }
        }
    }

    @Test
    void directoryPageListsEveryRootWithSortViewAndFilter() throws Exception {
        File root = Settings.instance.config.roots[0];
        File extra = new File(DATA, "second");
        try {
            // d2 and only2 are cached under the second root alone. With both roots set, the
            // listing merges entries from each.
            Settings.instance.config.roots = new File[] {extra};
            get(dir + "deep/d2.html");
            get(dir + "only2.html");
            Settings.instance.config.roots = new File[] {root, extra};
            // hit=10 limits the page, so the list includes p08 but stops before p09 and pic.gif.
            // subdir=no still shows deep/ as a folder link.
            String page = body(get(dir + "_listing.html?sort=rank&view=table&hit=10&subdir=no&start=0"));
            assertTrue(page.contains("<a href='./deep/_listing.html'>deep/</a>"));
            assertTrue(page.contains("<a href='./only2.html'>only2.html</a>") && page.contains("./p08.html"));
            assertFalse(page.contains("./p09.html") || page.contains("./pic.gif"));

            // Size sort puts the padded zbig ahead of only2. List view separates links with <br
            // />, and grid view uses centered cells.
            page = body(get(dir + "_listing.html?sort=size"));
            assertTrue(page.contains("./zbig.html") && page.indexOf("./zbig.html") < page.indexOf("./only2.html"));
            page = body(get(dir + "_listing.html?sort=name&view=list"));
            assertTrue(page.contains("<a href='./notes.txt'>notes.txt</a><br />\n<a href='./only2.html'>"), page);
            assertTrue(body(get(dir + "_listing.html?view=grid")).contains("<td align='center'><a href='./notes.txt'>"));

            // subdir=yes lists the files inside deep/ with their relative paths.
            page = body(get(dir + "_listing.html?subdir=yes&view=table&hit=25"));
            assertTrue(page.contains("<a href='./deep/d1.html'>deep/d1.html</a>") && page.contains("./deep/d2.html"));
            get(origin() + "/ls/o'k/x.html");
            // The apostrophe in the folder name is written as &#39; inside the option value.
            page = body(get(origin() + "/ls/o'k/_listing.html"));
            assertTrue(page.contains("<option value='url:" + origin() + "/ls/o&#39;k/'>"), page);
            page = body(get(dir + "_listing.html?subdir=no&sort=rank&q=p1*"));
            assertTrue(page.contains("./p10.html") && page.contains("./p11.html") && !page.contains("./p09.html"));
        } finally {
            // Restores the single original root so other tests list only that one.
            Settings.instance.config.roots = new File[] {root};
        }
    }

    @Test
    void pagingRoundsStartAndKeepsTheFilter() throws Exception {
        // The name filter p* keeps the 12 p pages, shown 5 per page.
        String list = dir + "_listing.html?sort=name&view=table&subdir=no&hit=5&q=p*";
        // start=7 with hit=5 is rounded down to 5, showing p05 to p09. The previous link points to
        // start=0 and the next link to start=10, and both keep q=p*.
        String page = body(get(list + "&start=7"));
        assertTrue(page.contains("./p05.html") && page.contains("./p09.html") && !page.contains("./p10.html"));
        assertTrue(page.contains("<a href='_listing.html?start=0&amp;q=p*'>&lt; </a>"), page);
        assertTrue(page.contains("<a href='_listing.html?start=10&amp;q=p*'> ></a>"));
        assertFalse(page.contains("./deep/_listing.html"), "folders on the first page only");
        // start=99 falls back to the last page, which begins at 10 and holds p10 and p11. A
        // negative start becomes 0.
        page = body(get(list + "&start=99"));
        assertTrue(page.contains("./p11.html") && !page.contains("./p09.html"), "back to the last page");
        page = body(get(list + "&start=-30"));
        assertTrue(page.contains("./p00.html") && page.contains("&lt; 1 "));
        get(dir + "_listing.html?hit=25&sort=rank");
    }

    @Test
    void folderIconAndIndexRedirect() throws Exception {
        // ?dir returns an icon image: images[15] for a folder with cached files and images[14] for
        // one with none.
        String full = body(get(dir + "_listing.html?dir"));
        assertEquals(new String(ImageResources.images[15], StandardCharsets.UTF_8), full);
        String none = body(get(origin() + "/ls/none/_listing.html?dir"));
        assertEquals(new String(ImageResources.images[14], StandardCharsets.UTF_8), none);
        // html=index redirects /ls/ to itself, since the folder page was cached. For sub/, which
        // has only a deeper file, it redirects to sub/inner/x.html.
        assertTrue(get(origin() + "/ls/_listing.html?html=index").contains("Location: " + origin() + "/ls/\r\n"));
        assertTrue(get(origin() + "/ls/sub/_listing.html?html=index")
            .contains("Location: " + origin() + "/ls/sub/inner/x.html\r\n"));
    }

    @Test
    void markedWordsOnTheCachedPage() throws Exception {
        get(origin() + "/ls/mark.html");
        // mark marks both words on the stored copy. A single origin request for the path shows
        // that the marked view came from the cache.
        String page = body(get(origin() + "/ls/mark.html?mark=Hello+world&file="));
        assertTrue(page.contains(">hello</") && page.contains(">world</") && page.contains("/ls/mark.html"), page);
        assertEquals(1, SEEN.stream().filter(s -> s.get("path").startsWith("/ls/mark")).count(), "from the cache");
    }

    @Test
    void cachedFolderGetsTheListingAnswer() throws Exception {
        // cacheEnabled is false here and restored in finally. A folder URL without its slash
        // redirects to the slash form.
        Settings.instance.config.cacheEnabled = false;
        try {
            String moved = get(dir.substring(0, dir.length() - 1));
            assertEquals(302, status(moved));
            assertTrue(moved.contains("Location: " + dir + "\r\n"));
            // The folder URL itself gets an HTML table of the cached entries with a parent link
            // and sizes, where deep/ shows 0. Query text in the title is HTML-escaped, so "?a<b"
            // becomes "?a&lt;b".
            String answer = get(dir);
            assertEquals(200, status(answer));
            String page = body(answer);
            assertTrue(page.contains("<title>" + dir + "</title>") && page.contains("<a href='..'>..</a>"));
            assertTrue(page.contains("<tr><td><a href='./deep/'>deep/</a></td><td class='r'>0</td>"), page);
            assertTrue(page.contains("<tr><td><a href='./notes.txt'>notes.txt</a></td><td class='r'>"));
            assertTrue(body(get(dir + "?a<b")).contains("<title>" + dir + "?a&lt;b</title>"));
        } finally {
            Settings.instance.config.cacheEnabled = true;
        }
    }
}
