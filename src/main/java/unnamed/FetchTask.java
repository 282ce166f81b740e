/*
 * Holds one queued fetch: the request, its referrer, page source, remaining depth and whether to
 * follow links. Equality, hash and string form all come from the request alone, so two tasks for
 * the same request compare equal.
 */
package unnamed;

public final class FetchTask {
    RequestContext request;
    String referrer;
    PageSource source;
    int depth;
    boolean followLinks;

    public FetchTask(RequestContext request, String referrer, PageSource source, int depth, boolean followLinks) {
        this.request = request;
        this.referrer = referrer;
        this.source = source;
        this.depth = depth;
        this.followLinks = followLinks;
    }

    @Override
    public final int hashCode() {
        return this.request.hashCode();
    }

    @Override
    public final boolean equals(Object o) {
        return ((o instanceof FetchTask) && (this.request.equals(((FetchTask) o).request)));
    }

    @Override
    public final String toString() {
        return this.request.lockKey;
    }
}
