package unnamed;

/**
 * A pattern of pages that the filters leave alone: "domain/path?query". The domain is the name
 * the cache folders use (the label before the TLD, or the whole IP address) and must be equal, or
 * "*" for any; path (a folder) and query are prefixes, and a part left out takes anything.
 */
public final class UrlPattern {
    private final String domain;
    private final String path;
    private final String query;

    UrlPattern(String domain, String path, String query) {
        this.domain = domain;
        this.path = path;
        this.query = query;
    }

    /** The patterns of a settings value, separated by commas or white space. */
    static UrlPattern[] parse(String value) {
        String list = value == null ? "" : value.trim();
        String[] entries = list.isEmpty() ? new String[0] : list.split("[\\s,]+");
        UrlPattern[] patterns = new UrlPattern[entries.length];
        for (int i = 0; i < entries.length; ++i) {
            String entry = entries[i];
            int q = entry.indexOf('?');
            String query = q < 0 ? null : entry.substring(q + 1);
            entry = q < 0 ? entry : entry.substring(0, q);
            int slash = entry.indexOf('/');
            String domain = slash < 0 ? entry : entry.substring(0, slash);
            patterns[i] = new UrlPattern("*".equals(domain) ? null : domain,
                slash < 0 ? null : entry.substring(slash), query);
        }
        return patterns;
    }

    boolean matchesDomain(String value) {
        return domain == null || domain.equals(value);
    }

    boolean matchesPath(String value) {
        return matches(path, value);
    }

    boolean matchesQuery(String value) {
        return matches(query, value);
    }

    private static boolean matches(String pattern, String value) {
        return pattern == null || (value != null && value.startsWith(pattern));
    }
}
