package unnamed;

/** Guards the proxy's restricted local pages. */
public final class RequestFilter {
    private final RequestHandler handler;

    RequestFilter(RequestHandler handler) {
        this.handler = handler;
    }

    /** True when it answered the request itself. */
    boolean accepts(HostInfo location) {
        return false;
    }
}
