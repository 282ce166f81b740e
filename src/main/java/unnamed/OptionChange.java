package unnamed;

/** One option of a request: its new value and whether it changed. */
public final class OptionChange {
    final boolean changed;
    final String value;

    OptionChange(boolean changed, String value) {
        this.changed = changed;
        this.value = value;
    }
}
