/*
 * Answers a search page for the proxy's archives. search splits the query into words, prefix
 * words, a site filter and a URL prefix, then opens each archive's Index in turn. Each term is
 * looked up by binary search over a sorted .index file. This yields table.db lists, which resolve
 * to url.db positions. The position sets are intersected, turned into URLs in ascending position
 * order, filtered by the prefix, and written as one HTML list per archive, with a total hit count.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Full-text search over the index of the archives (layout in IndexFile). The query holds words,
 * "word*" for every word that starts so, "site:label" and "url:prefix" (the choices of the listing
 * pages' search form); a URL must match them all.
 */
public final class SearchEngine {

    /** The index of one archive. */
    static final class Index implements AutoCloseable {
        final IndexFile wordIndex;
        final IndexFile wordDb;
        final IndexFile table;
        final IndexFile domainIndex;
        final IndexFile domainDb;
        final IndexFile urlDb;

        private Index(File folder) throws IOException {
            wordIndex = new IndexFile(new File(folder, "word.index"));
            wordDb = new IndexFile(new File(folder, "word.db"));
            table = new IndexFile(new File(folder, "table.db"));
            domainIndex = new IndexFile(new File(folder, "domain.index"));
            domainDb = new IndexFile(new File(folder, "domain.db"));
            urlDb = new IndexFile(new File(folder, "url.db"));
        }

        /** The archive's index, or null when it has none. */
        static Index open(File archive) throws IOException {
            // An archive counts as indexed only when its search folder holds meta.txt; without it,
            // open returns null.
            File folder = ProxyRequestHandler.searchFolder(archive);
            return new File(folder, "meta.txt").isFile() ? new Index(folder) : null;
        }

        /** The first entry of a .index file whose text is not below key. */
        static int find(IndexFile index, IndexFile db, int lengthBytes, String key) throws IOException {
            // This is a lower-bound search, so the .index entries must be sorted by text. For the
            // texts [apple, bed, cat] and key "b": middle 1 ("bed") is not below "b", so high
            // becomes 1; middle 0 ("apple") is below it, so low becomes 1 and 1 is returned. When
            // every text is below the key, the result is entries().
            int low = 0;
            int high = index.entries();
            while (low < high) {
                // The unsigned shift keeps the midpoint correct even when low + high overflows
                // int.
                int middle = (low + high) >>> 1;
                if (db.text(index.pointer(middle), lengthBytes).compareTo(key) < 0) {
                    low = middle + 1;
                } else {
                    high = middle;
                }
            }
            return low;
        }

        /** Up to max words that start with prefix, with their table.db positions. */
        List<String> words(String prefix, int max, List<Integer> lists) throws IOException {
            List<String> words = new ArrayList<>();
            // All words with the prefix sit together from the lower bound onward, so the first
            // word without it ends the scan.
            for (int i = find(wordIndex, wordDb, 1, prefix), n = wordIndex.entries(); i < n && words.size() < max; ++i) {
                int position = wordIndex.pointer(i);
                String word = wordDb.text(position, 1);
                if (!word.startsWith(prefix)) {
                    break;
                }
                words.add(word);
                if (lists != null) {
                    // Each list position is added in step with its word, so lists stays parallel
                    // to the returned words.
                    lists.add(wordDb.list(position));
                }
            }
            return words;
        }

        /** The url.db positions of a word, of the words a prefix starts ("x*"), or of a domain. */
        Set<Integer> urls(String term, boolean domain) throws IOException {
            Set<Integer> urls = new HashSet<>();
            List<Integer> lists = new ArrayList<>();
            if (domain) {
                int i = find(domainIndex, domainDb, 2, term);
                // A domain matches only when its text equals the term exactly; words pass 1 as the
                // length width and domains pass 2.
                if (i < domainIndex.entries() && domainDb.text(domainIndex.pointer(i), 2).equals(term)) {
                    lists.add(domainDb.list(domainIndex.pointer(i)));
                }
            } else if (term.endsWith("*")) {
                // For "net*", every word starting with "net" contributes its list, with no limit.
                words(term.substring(0, term.length() - 1), Integer.MAX_VALUE, lists);
            } else if (!words(term, 1, lists).contains(term)) {
                lists.clear();
            }
            // The URL positions of every collected list are joined into one set.
            for (int list : lists) {
                for (int url : table.urls(list)) {
                    urls.add(url);
                }
            }
            return urls;
        }

        @Override
        public void close() throws IOException {
            for (IndexFile file : new IndexFile[] {wordIndex, wordDb, table, domainIndex, domainDb, urlDb}) {
                file.close();
            }
        }
    }

    /** Lower-case runs of letters and digits, as the index holds words. */
    public static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        // Splits on runs of characters that are neither letters nor digits: "Foo-bar2" gives
        // ["foo", "bar2"]. The empty string left by a leading separator is skipped.
        for (String word : text.split("[^\\p{L}\\p{Nd}]+")) {
            if (!word.isEmpty()) {
                words.add(word.toLowerCase(Locale.ROOT));
            }
        }
        return words;
    }

    /** The result page of the parameters q and archiv: a search form and the hits of each archive. */
    String search(ParameterMap params) throws IOException {
        String q = params.get("q", "").trim();
        String archive = params.get("archiv", null);
        StringBuilder page = HtmlPages.startPage(Messages.get(1081), '4', null, Views.searchView, null, "/");
        page.append("<form action='/search/' method='get' accept-charset='UTF-8'><p><input name='q' type='text' size='40' value='")
            .append(DirectoryPageRenderer.escapeHtml(q)).append("' />");
        if (archive != null) {
            page.append("<input name='archiv' type='hidden' value='").append(DirectoryPageRenderer.escapeHtml(archive)).append("' />");
        }
        page.append(" <input type='submit' value='").append(Messages.get(1083)).append("' /></p></form>\n");

        List<String> terms = new ArrayList<>();
        String site = null;
        String url = null;
        // An empty q splits to [""], which yields no words, so the search leaves terms empty.
        for (String token : q.split("\\s+")) {
            if (token.startsWith("site:")) {
                // If site: is given more than once, the last one wins.
                site = token.substring(5).toLowerCase(Locale.ROOT);
            } else if (token.startsWith("url:")) {
                url = token.substring(4);
            } else {
                List<String> words = words(token);
                // Only the last word of a token keeps the star: "foo-bar*" becomes "foo" and
                // "bar*". A lone "*" yields no term at all.
                if (token.endsWith("*") && !words.isEmpty()) {
                    words.set(words.size() - 1, words.get(words.size() - 1) + '*');
                }
                terms.addAll(words);
            }
        }
        // A url: prefix on its own starts no search; the page then shows only the form.
        if (terms.isEmpty() && site == null) {
            return finish(page);
        }

        StringBuilder results = new StringBuilder(1000);
        int hits = 0;
        for (Map.Entry entry : (Set<Map.Entry>) Settings.instance.archives.entrySet()) {
            // With archiv set, only the archive stored under that exact key is searched.
            if (archive != null && !archive.equals(entry.getKey())) {
                continue;
            }
            // try-with-resources skips close on a null resource, so an archive with no index just
            // moves on to the next.
            try (Index index = Index.open((File) entry.getValue())) {
                if (index == null) {
                    continue;
                }
                // The site set, if any, seeds the result and each term narrows it. The check above
                // makes sure site or at least one term exists, so found is never null once the
                // loop ends.
                Set<Integer> found = site != null ? index.urls(site, true) : null;
                for (String term : terms) {
                    Set<Integer> urls = index.urls(term, false);
                    if (found == null) {
                        found = urls;
                    } else {
                        found.retainAll(urls);
                    }
                }
                List<String> links = new ArrayList<>();
                // Sorting the positions lists the links in url.db order.
                for (int position : new TreeSet<>(found)) {
                    String link = index.urlDb.url(position);
                    // The url: prefix is compared case-sensitively against the whole stored URL.
                    if (url == null || link.startsWith(url)) {
                        links.add(link);
                    }
                }
                if (!links.isEmpty()) {
                    hits += links.size();
                    results.append("<p><b>").append(DirectoryPageRenderer.escapeHtml(entry.getValue())).append("</b></p><ol>");
                    for (String link : links) {
                        String text = DirectoryPageRenderer.escapeHtml(link);
                        results.append("<li><a href='").append(text).append("'>").append(text).append("</a></li>");
                    }
                    results.append("</ol>\n");
                }
            }
        }
        // The hit count covers every archive searched and is written above all their lists.
        page.append("<p><b>").append(DirectoryPageRenderer.escapeHtml(q)).append("</b>: ").append(hits).append("</p>\n").append(results);
        return finish(page);
    }

    /**
     * Both exits of search end the page here, adding the closing div and the footer.
     */
    private static String finish(StringBuilder page) {
        page.append("</div>");
        HtmlPages.appendFooter(page, "/", "/");
        return page.toString();
    }
}
