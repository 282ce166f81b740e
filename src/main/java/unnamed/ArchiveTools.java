package unnamed;

import java.io.File;

/** Finds the archives that updates leave in the data folder. */
public final class ArchiveTools {
    /** The folder of the named archive in the data folder's archive folder, or null. */
    File findArchive(File dataDir, String name) {
        File[] archives = new File(dataDir, "archive").listFiles(File::isDirectory);
        if (archives != null) {
            for (File archive : archives) {
                if (archive.getName().equals(name)) {
                    return archive;
                }
            }
        }
        return null;
    }
}
