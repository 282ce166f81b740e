package unnamed;

/** Replaces every occurrence of a character in a text. */
final class StringEscaper {
    private StringEscaper() {
    }

    static String escape(String text, char c, String replacement) {
        return text.replace(String.valueOf(c), replacement);
    }
}
