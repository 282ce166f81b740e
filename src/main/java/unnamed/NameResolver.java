package unnamed;

import java.io.File;

/**
 * Tells cache entries apart from other files and turns their file names back into URL names.
 * <p/>
 * A folder URL is stored under the default file name, and a query follows the path in the file
 * name after "%3f", with '%', '/' and '?' written as "%25", "%2f" and "%3f" (see
 * RequestContext.toFileName).
 * </p>
 */
final class NameResolver {

    /**
     * Returns the URL name of a cache file relative to its folder: "" for the default file,
     * "page.html?q=1" for "page.html%3fq=1", "?q=1" for a folder URL with a query.
     *
     * @param file     the cache file.
     * @param fileName the name of the file on disk.
     * @return the URL name, or null if the file is no cache entry (an incomplete download).
     */
    String resolve(final File file, final String fileName) {
        if (fileName.endsWith(".part")) {
            return null;
        }
        final int q = fileName.indexOf("%3f");
        String page = q == -1 ? fileName : fileName.substring(0, q);
        if (page.equals(Settings.instance.config.defaultFile)) {
            page = "";
        }
        if (q == -1) {
            return page;
        }
        final String query = fileName.substring(q + 3);
        final StringBuilder name = new StringBuilder(fileName.length()).append(page).append('?');
        // one pass, so that a decoded '%' never starts another escape
        int i = 0;
        while (i < query.length()) {
            final char c = query.charAt(i);
            if (c == '%' && i + 3 <= query.length()) {
                final String escape = query.substring(i, i + 3);
                if ("%25".equals(escape) || "%2f".equals(escape) || "%3f".equals(escape)) {
                    name.append("%25".equals(escape) ? '%' : "%2f".equals(escape) ? '/' : '?');
                    i += 3;
                    continue;
                }
            }
            name.append(c);
            i++;
        }
        return name.toString();
    }

    /**
     * Returns the key under which a listing keeps one entry per URL: its URL name.
     *
     * @param entry    the entry.
     * @param encoding the page encoding; not needed, since the names on disk keep their URL form.
     */
    String keyOf(final FileEntry entry, final String encoding) {
        return entry.urlName;
    }

    /**
     * Prepares the entries of the shown page for a view. Every entry already holds what
     * ResultWriter writes, so there is nothing left to do.
     */
    void setResults(final FileEntry[] entries, final int viewIndex) {
    }
}
