package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the initials of the listed file names: char to counter.
 */
final class CharIndex {

    private final Map<Character, CharCount> counts = new HashMap<>();

    /**
     * Returns the counter of c, or null if c was not added yet.
     */
    CharCount get(final char c) {
        return counts.get(c);
    }

    /**
     * Adds c with a count of 1.
     */
    void add(final char c) {
        final CharCount counter = new CharCount();
        counter.count = 1;
        counts.put(c, counter);
    }

    /**
     * Returns the added chars, in no particular order.
     */
    int[] keys() {
        final int[] keys = new int[counts.size()];
        int i = 0;
        for (final char c : counts.keySet()) {
            keys[i++] = c;
        }
        return keys;
    }

    /**
     * Returns the count of c, or 0.
     */
    int countOf(final char c) {
        final CharCount counter = counts.get(c);
        return counter == null ? 0 : counter.count;
    }
}
