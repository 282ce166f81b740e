package unnamed;

/**
 * A parsed absolute URL: scheme, host, port, path and query. Scheme codes: 1 http, 2 ftp,
 * 3 https.
 */
public final class HostInfo {
    String value;
    String host;
    int port;
    int scheme;
    private String path;
    private String query;
    private String form;
    private Object cached;

    HostInfo(String url) {
        int start = url.indexOf("://");
        if (start <= 0) {
            throw new IllegalArgumentException(url);
        }
        String name = url.substring(0, start).toLowerCase();
        scheme = "https".equals(name) ? 3 : "ftp".equals(name) ? 2 : "http".equals(name) ? 1 : 0;
        if (scheme == 0) {
            throw new IllegalArgumentException(url);
        }
        int end = start + 3;
        int slash = url.length();
        for (int i = end; i < url.length(); ++i) {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                slash = i;
                break;
            }
        }
        String authority = url.substring(end, slash);
        int at = authority.lastIndexOf('@');
        authority = authority.substring(at + 1);
        int colon = authority.lastIndexOf(':');
        port = scheme == 3 ? 443 : scheme == 2 ? 21 : 80;
        if (colon > authority.lastIndexOf(']')) {
            if (colon + 1 < authority.length()) {
                port = Integer.parseInt(authority.substring(colon + 1));
            }
            authority = authority.substring(0, colon);
        }
        host = authority.toLowerCase();
        if (host.isEmpty()) {
            throw new IllegalArgumentException(url);
        }
        String rest = url.substring(slash);
        int hash = rest.indexOf('#');
        if (hash >= 0) {
            rest = rest.substring(0, hash);
        }
        int q = rest.indexOf('?');
        path = q < 0 ? rest : rest.substring(0, q);
        query = q < 0 ? null : rest.substring(q + 1);
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        update();
    }

    private void update() {
        StringBuilder sb = new StringBuilder(100);
        appendOrigin(sb);
        sb.append(path);
        if (query != null) {
            sb.append('?').append(query);
        }
        value = sb.toString();
    }

    private void appendOrigin(StringBuilder sb) {
        sb.append(scheme == 3 ? "https://" : scheme == 2 ? "ftp://" : "http://").append(host);
        if (port != (scheme == 3 ? 443 : scheme == 2 ? 21 : 80)) {
            sb.append(':').append(port);
        }
    }

    /** Host and port as a Host header gives them. */
    String hostAndPort() {
        StringBuilder sb = new StringBuilder(host);
        if (port != (scheme == 3 ? 443 : scheme == 2 ? 21 : 80)) {
            sb.append(':').append(port);
        }
        return sb.toString();
    }

    boolean hasScheme(int code) {
        return scheme == code;
    }

    /** The whole path, without the query. */
    String path() {
        return path;
    }

    /** The folder part of the path, ending with '/'. */
    String getPath() {
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    /** The last path segment, or null for a folder. */
    String getPage() {
        String page = path.substring(path.lastIndexOf('/') + 1);
        return page.isEmpty() ? null : page;
    }

    String getQuery() {
        return query;
    }

    /** Replaces the query; an empty one means none. */
    void setQuery(String query) {
        this.query = query == null || query.isEmpty() ? null : query;
        update();
    }

    /** The query, or else the form body of a POST request. */
    String getFormQuery() {
        return query != null ? query : form;
    }

    void setForm(String form) {
        this.form = form;
    }

    /** The path for requests sent to the origin: path and query. */
    String requestTarget() {
        return query == null ? path : path + '?' + query;
    }

    boolean startsWithPath(String prefix) {
        return path.startsWith(prefix);
    }

    boolean matchesHome(String homePath) {
        return path.endsWith("/" + homePath);
    }

    boolean atRoot(String root) {
        return getPath().equals(root);
    }

    /** The first path segment of a path with more than one, or null. */
    String firstSegment() {
        int slash = path.indexOf('/', 1);
        return slash < 0 ? null : path.substring(1, slash);
    }

    /** The folder below the host, without the leading '/'. */
    String subdir() {
        return getPath().substring(1);
    }

    /** Appends the folder URL: scheme, host, port and folder path. */
    void appendTo(StringBuilder sb) {
        appendOrigin(sb);
        sb.append(getPath());
    }

    void appendParentTo(StringBuilder sb) {
        appendOrigin(sb);
        String dir = getPath();
        sb.append(dir, 0, dir.lastIndexOf('/', Math.max(0, dir.length() - 2)) + 1);
    }

    /** The detail part of an entry name, after "%3f_"; none for a URL. */
    String getDetail() {
        return null;
    }

    /** Looks the URL up in the offline history, for getCached. */
    void load() {
        cached = Logger.instance.find(value);
    }

    /** The offline-history entry of the URL after load, or null. */
    Object getCached() {
        return cached;
    }

    @Override
    public String toString() {
        return value;
    }
}
