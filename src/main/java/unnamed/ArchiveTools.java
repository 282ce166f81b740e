package unnamed;

import java.io.File;

/** Finds the archives that updates leave in the data folder. */
public final class ArchiveTools {
    File findArchive(File dataDir, String name) {
        return new File(dataDir, "archive/" + name);
    }
}
