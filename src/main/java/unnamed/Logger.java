package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Records the requests in the live history reports (the report format of HistoryReader): pages
 * loaded from the network in online, addresses that could not be loaded or were denied in
 * offline, and those the server did not find in fileNotFound.
 */
public final class Logger {
    static final Logger instance = new Logger();
    static File offlineDir;
    static File onlineDir;
    static File fileNotFoundDir;

    /** Sets up the live reports in the history folder, each with an empty key/value part. */
    static void open(File historyDir) {
        historyDir.mkdirs();
        offlineDir = new File(historyDir, "offline");
        onlineDir = new File(historyDir, "online");
        fileNotFoundDir = new File(historyDir, "fileNotFound");
        for (File file : new File[] {offlineDir, onlineDir, fileNotFoundDir}) {
            if (!file.isFile()) {
                append(file, null);
            }
        }
    }

    /** Records a request the handler answered: not found by the server, not loaded, or other. */
    void logRequest(RequestHandler handler) {
        append(handler.bodySource == null ? offlineDir
            : handler.response != null && handler.response.statusCode == 404 ? fileNotFoundDir : onlineDir,
            handler.headers);
    }

    /** Records a page loaded from the network. */
    void logRequest(LenientHeaders headers) {
        append(onlineDir, headers);
    }

    /** Records a request that was denied, to be loaded later. */
    void logDenied(LenientHeaders headers) {
        append(offlineDir, headers);
    }

    /** Records an address the user wants loaded later. */
    void record(String url) {
        try {
            append(offlineDir, new LenientHeaders(1, new HostInfo(url)));
        } catch (IllegalArgumentException notAnAddress) {
        }
    }

    /** The offline record of the address, or null. */
    LenientHeaders find(String url) {
        HistoryReader reader = new HistoryReader();
        reader.read(offlineDir);
        for (LenientHeaders record : reader.records) {
            if (record.location.toString().equals(url)) {
                return record;
            }
        }
        return null;
    }

    /** Appends a record (none: only the blank line that ends the key/value part of a new file). */
    private static synchronized void append(File file, LenientHeaders headers) {
        StringBuilder sb = new StringBuilder(500);
        if (!file.isFile()) {
            sb.append("\r\n");
        }
        if (headers != null) {
            sb.append(headers.method).append(' ').append(headers.location).append(" HTTP/1.1\r\n");
            headers.appendDetails(sb);
            sb.append("\r\n");
        }
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            LogSink.instance.writeLine(file + ": " + ex + '\n');
        }
    }
}
