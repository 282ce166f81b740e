package unnamed;

import java.util.Comparator;

/**
 * Orders file entries by size, the largest first, and equal sizes by the renderer's name order.
 */
final class SizeOrder implements Comparator<FileEntry> {

    private final DirectoryPageRenderer renderer;

    SizeOrder(final DirectoryPageRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compare(final FileEntry a, final FileEntry b) {
        final int c = Long.compare(b.size, a.size);
        return c != 0 ? c : renderer.nameComparator.compare(a, b);
    }
}
