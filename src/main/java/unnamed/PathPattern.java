package unnamed;

/**
 * A file-name filter of the directory page: mode 2 prefix ("abc", "abc*"), 4 suffix ("*abc"),
 * 6 contains ("*abc*"). The renderer does the matching.
 */
final class PathPattern {

    final int mode;
    final String text;

    PathPattern(final int mode, final String text) {
        this.mode = mode;
        this.text = text;
    }

    /**
     * Returns the trimmed filter text, or null if nothing is left.
     */
    static String normalize(final String text) {
        final String trimmed = text.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    boolean hasFlag(final int flag) {
        return (mode & flag) != 0;
    }

    /**
     * Returns the query text that gives this pattern again.
     */
    @Override
    public String toString() {
        return new StringBuilder(text.length() + 2).append(hasFlag(4) ? "*" : "").append(text)
                .append(hasFlag(2) ? "*" : "").toString();
    }
}
