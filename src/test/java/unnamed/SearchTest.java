/*
 * Checks the proxy's search pages against a real index. Before all tests, two HTML pages are
 * fetched through the proxy into the cache, then the indexer script is run in a separate JVM on
 * the cache root. found reduces a result page to its hit count and linked URLs, so one string
 * comparison checks both. local requests one of the proxy's own pages and fails on any status
 * other than 200.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Search over an archive that the index stand-in in stubs/ has indexed. */
class SearchTest extends ProxyTestSupport {
    static String one;
    static String two;

    @BeforeAll
    static void indexArchive() throws Exception {
        // The "/s9/" context answers both paths by prefix: one.html holds "Quokka" in its title
        // and "quetzal & Grüße" with an entity, and every other path holds "quokka quagga".
        page("/s9/", ex -> send(ex, 200, "text/html; charset=UTF-8", ex.getRequestURI().getPath().endsWith("one.html")
            ? "<html><head><title>Quokka</title></head><body><p>quetzal &amp; Grüße</p></body></html>"
            : "<html><body><b>quokka</b> quagga</body></html>"));
        one = origin() + "/s9/one.html";
        // two carries a query, so its cache file name holds the query in encoded form, and the
        // result link must give it back as "?p=1".
        two = origin() + "/s9/two.html?p=1";
        // Fetching through the proxy stores both pages in the cache that is indexed below.
        assertEquals(200, status(get(one)));
        assertEquals(200, status(get(two)));
        // Runs the indexer as a source file in a child JVM with the test classpath, so it can use
        // the program's classes; the relative path needs the working directory to be the project
        // root, and inheritIO puts its output in the test log.
        Process indexer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "stubs/indexer/Indexer.java",
            Settings.instance.config.roots[0].getPath()).inheritIO().start();
        assertEquals(0, indexer.waitFor());
    }

    static String local(String path) throws Exception {
        String answer = get("http://127.0.0.1:" + PORT + path);
        assertEquals(200, status(answer), answer);
        return body(answer);
    }

    /** The hit count and the linked URLs of a result page. */
    static String found(String page) {
        // Group 1 catches the hit count and group 2 each result link, so a count of 2 with two
        // links gives "2 <url one> <url two>"; &amp; is turned back into & so that links compare
        // with the raw URLs.
        Matcher hits = Pattern.compile("</b>: (\\d+)</p>|<li><a href='([^']*)'").matcher(page);
        StringBuilder sb = new StringBuilder();
        while (hits.find()) {
            sb.append(hits.group(1) != null ? hits.group(1) : " " + hits.group(2).replace("&amp;", "&"));
        }
        return sb.toString();
    }

    @Test
    void searchLinksThePagesThatHoldEveryWord() throws Exception {
        // Matching ignores case: "Quokka" finds both pages.
        assertEquals("2 " + one + " " + two, found(local("/search/?q=Quokka")));
        // "grüße" is sent percent-encoded as UTF-8; only one.html holds it, so adding it as a
        // second word leaves one hit.
        assertEquals("1 " + one, found(local("/search/?q=quokka&q2=gr%C3%BC%C3%9Fe&archiv=cache")));
        assertEquals("0", found(local("/search/?q=quokka&archiv=other")));
        // A page must hold every word: no page has "wombat", so nothing matches.
        assertEquals("0", found(local("/search/?q=quokka+wombat")));
    }

    @Test
    void listingFormChoicesRestrictToSiteAndUrl() throws Exception {
        assertEquals("2 " + one + " " + two, found(local("/search/?q=quokka&q2=site:127.0.0.1")));
        // site: must match the whole host, so the prefix 127 finds nothing.
        assertEquals("0", found(local("/search/?q=quokka&q2=site:127")));
        // url: keeps pages whose URL begins with the given text, so ".../s9/two" matches
        // two.html?p=1 only.
        assertEquals("1 " + two, found(local("/search/?q=quokka&q2=url:" + origin() + "/s9/two")));
    }

    @Test
    void emptyQueryGivesTheFormWithoutResults() throws Exception {
        // A query made of a single space ('+') gives the form with neither a count nor links, so
        // found returns "".
        String page = local("/search/?q=+");
        assertTrue(page.contains("<form action='/search/'"), page);
        assertEquals("", found(page));
    }

    @Test
    void suggestionsAreIndexWordsWithThePrefix() throws Exception {
        // The answer is a JSON array of the prefix as given and the matching index words in sorted
        // order; the index words are lower case, so "Qu" still matches them.
        assertEquals("[\"Qu\",[\"quagga\",\"quetzal\",\"quokka\"]]", local("/search/?suggestions=Qu"));
        // A quote in the prefix is escaped in the echo, and no word matches.
        assertEquals("[\"q\\\"x\",[]]", local("/search/?suggestions=q%22x"));
    }

    @Test
    void pluginTemplatesWorkAsWritten() throws Exception {
        // The plugin file holds two templates, the search URL first and the suggestions URL
        // second; the host part is dropped so that the request goes to the local proxy port.
        Matcher url = Pattern.compile("template='http://[^/]+([^']*)'").matcher(local("/searchPlugin.xml"));
        assertTrue(url.find());
        // The test expects the partial word "quok" to find both pages through the first template.
        assertEquals("2 " + one + " " + two, found(local(url.group(1).replace("{searchTerms}", "quok"))));
        assertTrue(url.find());
        assertEquals("[\"quo\",[\"quokka\"]]", local(url.group(1).replace("{searchTerms}", "quo")));
    }

    @Test
    void statisticShowsIndexFiguresAndNamesArchivesWithoutIndex() throws Exception {
        File bare = Files.createTempDirectory("bare").toFile();
        // archives is the program's shared map, so the empty folder is removed again in the
        // finally block; it has no index, so the statistics page names it with a notice.
        Settings.instance.archives.put("bare", bare);
        try {
            String page = local("/search/statistic");
            // word.index holds one 4-byte int per word, so its length divided by 4 is the word
            // count; it is formatted with the default locale, as the page must show it.
            long words = new File(ProxyRequestHandler.searchFolder(Settings.instance.config.roots[0]), "word.index").length() / 4;
            assertTrue(page.contains("<a href='/search/?archiv=cache'>"), page);
            assertTrue(page.contains("<th>word</th><td>" + NumberFormat.getInstance().format(words) + "</td>"), page);
            assertTrue(page.contains("<p>[326]<b>" + bare + "</b></p>"), page);
            assertEquals("2 " + one + " " + two, found(local("/search/?q=quokka")));
        } finally {
            Settings.instance.archives.remove("bare");
        }
    }
}
