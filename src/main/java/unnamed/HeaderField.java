package unnamed;

/** One header line: its name and its (writable) value. */
public final class HeaderField {
    final String name;
    String value;

    HeaderField(String name, String value) {
        this.name = name;
        this.value = value;
    }

    String raw() {
        return value;
    }

    String trimmed() {
        return value == null ? null : value.trim().toLowerCase();
    }
}
