package unnamed;

import java.util.Comparator;

/**
 * Orders file entries by relative path (folder prefix and name), ignoring case, and equal paths
 * by the renderer's name order.
 */
final class PathOrder implements Comparator<FileEntry> {

    private final DirectoryPageRenderer renderer;

    PathOrder(final DirectoryPageRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compare(final FileEntry a, final FileEntry b) {
        final int c = (a.prefix + a.name).compareToIgnoreCase(b.prefix + b.name);
        return c != 0 ? c : renderer.nameComparator.compare(a, b);
    }
}
