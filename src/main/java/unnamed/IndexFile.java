package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** A file of the search index, read at positions. */
public final class IndexFile {
    final RandomAccessFile file;

    IndexFile(File path) throws IOException {
        file = new RandomAccessFile(path, "r");
    }

    void seek(long position) throws IOException {
        file.seek(position);
    }

    int readInt() throws IOException {
        return file.readInt();
    }
}
