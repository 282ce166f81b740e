package unnamed;

import java.util.Comparator;

/**
 * Orders folder names without regard to case.
 */
final class IgnoreCaseOrder implements Comparator<String> {

    @Override
    public int compare(final String a, final String b) {
        return a.compareToIgnoreCase(b);
    }
}
