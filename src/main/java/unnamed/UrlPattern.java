package unnamed;

/** A pattern of pages that the filters leave alone: domain, path and query parts. */
public final class UrlPattern {
    private final String domain;
    private final String path;
    private final String query;

    UrlPattern(String domain, String path, String query) {
        this.domain = domain;
        this.path = path;
        this.query = query;
    }

    boolean matchesDomain(String value) {
        return matches(domain, value);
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
