package unnamed;

/**
 * An entry of an address list (the block list, the restricted pages): a host, which also takes
 * its subdomains, with an optional path prefix, as in "ads.example.com" or "example.com/ads/".
 */
public final class ContentFilter {
    private final String name;
    private final String pattern;
    private final String host;
    private final String path;

    ContentFilter(String name, String pattern) {
        this.name = name;
        this.pattern = pattern;
        int slash = pattern.indexOf('/');
        host = (slash < 0 ? pattern : pattern.substring(0, slash)).toLowerCase();
        path = slash < 0 ? null : pattern.substring(slash);
    }

    /** The entries of a settings value: patterns separated by commas or white space. */
    static ContentFilter[] parse(String name, String value) {
        String list = value == null ? "" : value.trim();
        String[] patterns = list.isEmpty() ? new String[0] : list.split("[\\s,]+");
        ContentFilter[] filters = new ContentFilter[patterns.length];
        for (int i = 0; i < patterns.length; ++i) {
            filters[i] = new ContentFilter(name, patterns[i]);
        }
        return filters;
    }

    /** The block-list entry that matches the URL, or null. */
    static ContentFilter find(HostInfo url) {
        return find(Settings.instance.blockList, url);
    }

    static ContentFilter find(ContentFilter[] filters, HostInfo url) {
        for (ContentFilter filter : filters) {
            if ((url.host.equals(filter.host) || url.host.endsWith('.' + filter.host))
                && (filter.path == null || url.path().startsWith(filter.path))) {
                return filter;
            }
        }
        return null;
    }

    void appendName(StringBuilder sb) {
        sb.append(name);
    }

    void appendPattern(StringBuilder sb) {
        sb.append(pattern);
    }

    /** Whether the entry names a whole host or a path on it. */
    void appendMode(StringBuilder sb) {
        sb.append(path == null ? "host" : "path");
    }

    void appendPath(StringBuilder sb) {
        sb.append(' ').append(name).append(':').append(pattern);
    }
}
