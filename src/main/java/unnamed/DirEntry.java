package unnamed;

import java.io.File;

/**
 * A subfolder of a listed cache folder.
 */
final class DirEntry {

    /**
     * The folder; its name is the raw name on disk, in URL form.
     */
    final File file;
    /**
     * The URL-decoded name, for display.
     */
    final String name;

    DirEntry(final File file, final String name) {
        this.file = file;
        this.name = name;
    }
}
