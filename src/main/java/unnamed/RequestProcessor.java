package unnamed;

import java.io.IOException;

/** Serves one request for the proxy's own pages through the client's handler. */
public abstract class RequestProcessor {
    protected final RequestHandler handler;

    protected RequestProcessor(RequestHandler handler) {
        this.handler = handler;
    }

    public abstract void handleRequest(boolean reload) throws IOException;
}
