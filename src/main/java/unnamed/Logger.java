package unnamed;

import java.io.File;

/** Records the requests in the history reports. */
public final class Logger {
    static final Logger instance = new Logger();
    static File offlineDir;
    static File onlineDir;
    static File fileNotFoundDir;
    static final Logger offlineLog = instance;

    void logRequest(RequestHandler handler) {
    }

    void logRequest(LenientHeaders headers) {
    }

    void logDenied(LenientHeaders headers) {
    }

    void record(String url) {
    }
}
