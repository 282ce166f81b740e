/*
 * Splits a Content-Type value at its first semicolon into a trimmed media type, lower-cased unless
 * keepCase is set, and answers parameter lookups by scanning the whole kept value again.
 */
package unnamed;

/** Splits a Content-Type value into its type and parameters. */
public final class ContentTypeParser {
    String type;
    private final String value;

    ContentTypeParser(boolean keepCase, String value) {
        this.value = value;
        int semi = value.indexOf(';');
        type = (semi < 0 ? value : value.substring(0, semi)).trim();
        if (!keepCase) {
            type = type.toLowerCase();
        }
    }

    String param(String name) {
        for (String part : value.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String v = part.substring(eq + 1).trim();
                // A value that starts with a quote loses its first and last characters, so
                // charset="UTF-8" gives UTF-8.
                return v.length() > 1 && v.charAt(0) == '"' ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }
}
