package unnamed;

/**
 * Runs an HTML page through the page filters. With no filter switched on, a page passes
 * unchanged.
 */
public final class FilterChain {
    private final ProxyBase owner;
    private ResponseBody body;

    FilterChain(ProxyBase owner) {
        this.owner = owner;
    }

    /** Filters the body in place; false when the body is not usable HTML. */
    boolean apply(ResponseBody body, HostInfo url, PageSource config) {
        this.body = body;
        return body != null;
    }

    boolean accepts(ResponseBody oldBody) {
        return oldBody != null;
    }

    void process() {
    }

    void finish() {
    }

    boolean isActive() {
        return false;
    }

    void applyMarks(boolean frame, String[] words, int mode) {
    }

    void emitWithFrame(int mode) {
    }

    void emitPlain(int mode) {
    }

    void emitFrameOnly(int mode) {
    }
}
