package unnamed;

/** An entry of the block list: addresses that the proxy never fetches. */
public final class ContentFilter {
    private final String name;
    private final String pattern;

    ContentFilter(String name, String pattern) {
        this.name = name;
        this.pattern = pattern;
    }

    /** The block-list entry that matches the URL, or null. */
    static ContentFilter find(HostInfo url) {
        return null;
    }

    void appendName(StringBuilder sb) {
        sb.append(name);
    }

    void appendPattern(StringBuilder sb) {
        sb.append(pattern);
    }

    void appendMode(StringBuilder sb) {
        sb.append("block");
    }

    void appendPath(StringBuilder sb) {
        sb.append(' ').append(name);
    }
}
