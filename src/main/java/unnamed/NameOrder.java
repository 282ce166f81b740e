package unnamed;

import java.util.Comparator;

/**
 * Orders file entries by name, ignoring case first, then by their relative folder.
 */
final class NameOrder implements Comparator<FileEntry> {

    @Override
    public int compare(final FileEntry a, final FileEntry b) {
        int c = a.name.compareToIgnoreCase(b.name);
        if (c == 0 && (c = a.name.compareTo(b.name)) == 0) {
            c = a.prefix.compareTo(b.prefix);
        }
        return c;
    }
}
