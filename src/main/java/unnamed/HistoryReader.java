package unnamed;

import java.io.File;

/** Reads a report: its key/value lines, or one of its request records. */
public final class HistoryReader {
    ParameterMap params = new QueryParams(8);

    boolean read(File file) {
        return false;
    }

    LenientHeaders read(File file, int pointer) {
        return null;
    }
}
