package unnamed;

import java.util.Comparator;

/**
 * Orders file entries by rank, and equal ranks by the renderer's name order.
 */
final class DefaultOrder implements Comparator<FileEntry> {

    private final DirectoryPageRenderer renderer;

    DefaultOrder(final DirectoryPageRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compare(final FileEntry a, final FileEntry b) {
        final int c = Integer.compare(a.rank, b.rank);
        return c != 0 ? c : renderer.nameComparator.compare(a, b);
    }
}
