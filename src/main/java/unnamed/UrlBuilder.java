package unnamed;

/**
 * Turns the two folder levels of a cached site back into the site's URL.
 * <p/>
 * Level 1 is the label before the TLD ("x" for www.x.de), level 2 the rest of the host with the
 * TLD ("www.de", "de"), or "_" for a host without a TLD, whose level 1 is the whole host. Level 2
 * ends with "_&lt;port&gt;" for a port that is not the scheme's default and with "_https" for https
 * (see RequestContext.resolve). Each call overwrites the fields that describe its result.
 * </p>
 */
final class UrlBuilder {

    /**
     * The host part before level 1 with its trailing dot: "www.", "a.b.www." or "".
     */
    String domain;
    /**
     * The host part after level 1 and the port, ready for HTML: ".de", ".de:8080", ":8080" or "".
     */
    String title;
    /**
     * Sort suffix of the group key.
     */
    String groupSuffix = "";
    /**
     * Identity suffix of the row key: the title, which tells apart sites of one domain.
     */
    String keySuffix;
    /**
     * 3 (https) when the site is not on the default scheme http, else 0.
     */
    int hasScheme;
    /**
     * The scheme name if hasScheme is not 0, else null.
     */
    String scheme;

    /**
     * Returns the URL of a cached site without trailing slash, e.g. "http://www.x.de" or
     * "https://host:8443".
     *
     * @param dn  the level-1 folder.
     * @param sub the level-2 folder.
     */
    String resolve(final String dn, final String sub) {
        String rest = sub;
        if (rest.endsWith("_https")) {
            rest = rest.substring(0, rest.length() - 6);
            hasScheme = 3;
            scheme = "https";
        } else {
            hasScheme = 0;
            scheme = null;
        }
        String port = "";
        final int mark = rest.lastIndexOf('_');
        if (mark != -1 && mark + 1 < rest.length() && isNumber(rest.substring(mark + 1))) {
            port = ':' + rest.substring(mark + 1);
            rest = rest.substring(0, mark);
        }
        final StringBuilder url = new StringBuilder(60).append(hasScheme != 0 ? "https://" : "http://");
        final String suffix;
        if ("_".equals(rest)) {
            // no TLD: level 1 is the whole host; an IPv6 address has its ':' stored as '_'
            domain = "";
            suffix = "";
            url.append(dn.startsWith("[") ? dn.replace('_', ':') : dn);
        } else {
            final int dot = rest.lastIndexOf('.');
            domain = rest.substring(0, dot + 1);
            suffix = '.' + rest.substring(dot + 1);
            url.append(domain).append(dn).append(suffix);
        }
        title = DirectoryPageRenderer.escapeHtml(suffix + port);
        keySuffix = title;
        return url.append(port).toString();
    }

    private static boolean isNumber(final String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }
}
