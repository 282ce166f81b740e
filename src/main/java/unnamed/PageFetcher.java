/*
 * Runs one fetch worker: it fetches a task's page, reuses or revalidates the cached file, and then
 * keeps taking tasks from the shared queue until the queue is empty. For each task, requestOnce
 * chooses between keeping the cached copy, skipping an address whose lock another fetch holds, and
 * sending a request. fetch then handles the status, follows redirects and releases the lock.
 * Unskipped HTML pages pass through the filter chain and queue their links one level shallower,
 * while followed pages otherwise have CSS-style url(...) references queued at depth 0. The
 * request, location, referrer, config and response fields inherited from ProxyBase carry state
 * between these steps.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

final class PageFetcher extends ProxyBase {
    /**
     * The task being worked on; fetch replaces it with each task that poll returns.
     */
    private FetchTask task;
    /**
     * Shared lock table: requestOnce takes a lockKey with tryLock and fetch releases it, so while
     * one fetch holds an address, other attempts at it return -2.
     */
    private RequestLock requestLocks = Settings.instance.requestLocks;
    private UrlNormalizer urlNormalizer = new DefaultUrlNormalizer();

    /**
     * The first task is processed by fetch before any task is taken from the queue.
     */
    PageFetcher(FetchTask task) {
        super(task.source);
        this.connectionMode = 2;
        this.task = task;
    }

    /**
     * The outer loop makes one pass per task: the constructor's task first, then each task that
     * poll returns. The inner loop makes one pass per request and repeats only after a followed
     * redirect. The method ends with startWorkers(-1), which takes this worker out of the active
     * count and lets the queue start another worker if tasks remain.
     */
    public final void fetch() {
        do {
            // The depth is read once per task, so a redirect keeps the depth of the task that led
            // to it.
            int depth = this.task.depth;
            this.pageRequest = this.task.request;
            this.location = this.pageRequest.url;
            this.referrer = this.task.referrer;
            this.config = this.task.source;
            // redirects counts the redirects followed for this task only and restarts at zero for
            // the next task.
            int status, redirects = 0;

            do {
                boolean redirected = false;
                try {
                    status = this.requestOnce();
                    // Only status 0 leaves a response to handle. For 1 and -1 the switch is
                    // skipped, but the lock is still released below.
                    if (status == 0) {
                        ++processCount;
                        switch (this.response.statusCode) {
                            case 200:
                                if ("text/html".equals(this.response.contentType)) {
                                    // When isSkipped is false, the HTML goes through the filter
                                    // chain and the depth limit drops by one.
                                    if (!this.pageRequest.isSkipped()) {
                                        if (this.filterChain == null)
                                            this.filterChain = new FilterChain(this);
                                        this.filterChain.apply(this.bodySource.body(), this.location,
                                                this.config);
                                        this.queueLinks(depth - 1);
                                    } else if (this.pageRequest.shouldFollowLinks()) {
                                        // Links go in at depth 0 with followLinks false and this
                                        // page as referrer. startWorkers(0) starts workers for
                                        // them up to the cap of ten without changing this worker's
                                        // own count.
                                        this.taskQueue.enqueue(
                                                this.extractLinks(
                                                        this.bodySource.body().toString()),
                                                this.location.value, this.config, 0, false);
                                        this.taskQueue.startWorkers(0);
                                    } else {
                                        this.bodySource.prepare();
                                    }
                                } else if (this.pageRequest.shouldFollowLinks()) {
                                    this.taskQueue
                                            .enqueue(
                                                    this.extractLinks(
                                                            this.bodySource.body().toString()),
                                                    this.location.value, this.config, 0, false);
                                    this.taskQueue.startWorkers(0);
                                } else {
                                    this.bodySource.prepare();
                                }
                                if (this.settings.logging) {
                                    this.dumpDetails();
                                }
                                break;
                            // The partial body is discarded. With a Location header, the old
                            // request's lock is released and a new request is sent, and the old
                            // URL becomes the referrer; the 20th redirect in a row is not followed.
                            case 302:
                                this.bodySource.close();
                                String location;
                                if ((location = this.findRedirect()) != null && ++redirects < 20) {
                                    this.requestLocks.release(this.pageRequest, null);
                                    this.referrer = this.location.value;
                                    this.location = new HostInfo(location);
                                    this.pageRequest = new RequestContext(this.location, this.config.roots, null,
                                            this.config.defaultFile, 1, null);
                                    this.pageRequest.resolve();
                                    this.pageRequest.mapToFile();
                                    redirected = true;
                                }
                                break;
                            default:
                                if (this.settings.logging) {
                                    this.logEvent("", new StringBuilder(" (").append(this.response.statusCode).append(')')
                                            .toString());
                                    break;
                                }
                        }

                        // finishRequest runs for every handled response, whatever its status code.
                        this.finishRequest();
                    }

                    // A -2 result never reached sendRequest, so there is no fetched response
                    // to release.
                    if (status != -2)
                        this.requestLocks.release(this.pageRequest, this.response);
                } catch (Exception ex) {
                    if (this.settings.logging) {
                        this.logException("", ex);
                    }
                    // A failed attempt drops the response, so a later cached check falls back to
                    // the ten-minute minimum age, and frees the address for the next fetch.
                    this.response = null;
                    this.requestLocks.release(this.pageRequest, null);
                }
                // A followed redirect repeats requestOnce for the new request under the same task;
                // any other outcome moves on to the next queued task.
                if (redirected)
                    continue;
                break;
            } while (true);
        } while ((this.task = this.taskQueue.poll()) != null);
        // Called once the queue has no task left for this worker to take.
        this.taskQueue.startWorkers(-1);
    }

    // Collects the http, https and ftp targets of "url(...)" references that follow a ':'
    private Collection extractLinks(String body) throws MalformedURLException {
        char quote;
        // Keyed by lockKey, so a target referenced several times is returned once, as the last
        // RequestContext built for it.
        final Map links = new HashMap();
        // A malformed page URL throws out of this method and is handled by the catch in fetch.
        final URL base = new URL(this.location.value);
        int i = 0;
        final int length = body.length();
        while ((i = body.indexOf("url", i)) != -1) {
            char delimiter;
            quote = delimiter = ' ';
            int j = i;
            // Walks back from "url" to the nearest structural character. Only ':' counts, as in
            // "background: url(...)", so "@import url(...)" is not collected.
            while (j > 0) {
                if ((delimiter = body.charAt(--j)) == ':' || delimiter == '@' || delimiter == ';' || delimiter == '{'
                        || delimiter == '}' || delimiter == '(' || delimiter == ')') {
                    break;
                }
            }
            i += 3;
            if (delimiter == ':') {
                int k;
                char ch = ' ';
                // k skips whitespace after "url" and ends one past the first other character,
                // which has to be '('.
                for (k = i; (k < length) && (ch = body.charAt(k++)) <= ' ';) {
                }
                if (ch == '(') {
                    i = k;
                    ch = ' ';
                    // The same whitespace skip runs inside the parentheses, leaving i one past the
                    // value's first character; this is why the value is cut from i - 1.
                    while ((i < length) && (ch = body.charAt(i++)) <= ' ') {
                    }
                    // Unquoted values end at ')'. A quote becomes the terminator and is stepped
                    // over. Trace for url("a.png") with "url" at p: '(' is at p+3, reading the
                    // quote leaves i at p+5, ++i gives p+6, and i - 1 is the 'a'.
                    quote = ')';
                    if ((ch == '"') || (ch == '\'')) {
                        quote = ch;
                        ++i;
                    }
                    int end = i;
                    // end stops one past the terminator.
                    while ((end < length) && (body.charAt(end++) != quote)) {
                    }
                    try {
                        // Relative values resolve against the page URL. end - 1 leaves out the
                        // closing delimiter.
                        final URL normalized = new URL(base, body.substring(i - 1, end - 1).trim());
                        String protocol;

                        if (((protocol = normalized.getProtocol()).equals("http")) || (protocol.equals("ftp"))
                                || (protocol.equals("https"))) {
                            final RequestContext requestEntry = new RequestContext(
                                    new HostInfo(this.urlNormalizer.normalize(normalized.toString())),
                                    this.config.roots, this.config.docRoot, this.config.defaultFile, this.config.maxCacheSize,
                                    this.config.indexFiles);
                            requestEntry.resolve();
                            // Blocked targets are dropped. Of the rest, only targets that locate
                            // leaves with isFile false are kept; requestOnce uses the same flag to
                            // choose its cached-file path.
                            if (!requestEntry.isBlocked()) {
                                requestEntry.mapToFile();
                                requestEntry.locate();
                                if (!requestEntry.isFile) {
                                    links.put(requestEntry.lockKey, requestEntry);
                                }
                            }
                        }
                        // Scanning resumes after the value only when it parsed. After a failure it
                        // resumes just past "url".
                        i = end;
                    } catch (Exception ignored) {
                    }
                }
            }
            // Returns early once the scan position has reached the end of the body.
            if (i >= length) {
                return links.values();
            }
        }

        return links.values();
    }

    // 0: a response has to be processed, 1: the cached copy is kept, -2: the request is skipped
    private int requestOnce() throws IOException, CacheMissException {
        // -1 is also returned, when the task follows links and isDuplicate is false; fetch handles
        // it like 1.
        this.pageRequest.locate();
        // Resolved requests are never sent. A cached file is kept with keep-alive headers unless
        // the path starts with the search prefix tested here; every other resolved request is
        // skipped.
        if (this.isResolved()) {
            if (!this.location.getPath().startsWith("/WebAssistant/search/") && this.pageRequest.isFile) {
                this.headers = new LenientHeaders(1, this.location);
                this.headers.setConnection("keep-alive");
                this.setKeepAlive(false);
                return 1;
            }

            return -2;
        }

        // With no cache file, the request is fetched as soon as the lock is held.
        if (!this.pageRequest.isFile) {
            // When tryLock returns false, the request is skipped without fetching.
            if (!this.requestLocks.tryLock(this.pageRequest.lockKey)) {
                return -2;
            } else {
                this.prepareRequest();

                try {
                    this.sendRequest();
                    if (!this.task.followLinks) {
                        return 0;
                    } else if (this.isDuplicate()) {
                        return 0;
                    } else {
                        return -1;
                    }
                } catch (Exception err) {
                    // The body stream is closed before rethrowing, so the catch in fetch only has
                    // to release the lock.
                    if (this.bodySource != null) {
                        this.bodySource.close();
                    }
                    throw err;
                }
            }
        } else {
            // A cache file exists; it is kept while fresh and revalidated once stale.
            this.headers = new LenientHeaders(1, this.location);
            this.headers.setConnection("keep-alive");

            try {
                this.setTimeout(this.config.timeoutSeconds);
                long now;
                File cacheFile;
                long freshness;
                long modified;
                String contentType;
                // Freshness in milliseconds comes from the response left by an earlier request,
                // chosen by its content type, and is never below ten minutes. Example: an htmlTtl
                // of 300000 is raised to 600000, so a file modified five minutes ago is still
                // fresh and 1 is returned with no request.
                if (this.response == null) {
                    freshness = 600000L;
                } else if ((freshness = (contentType = this.response.contentType) == null
                        ? this.config.defaultTtl
                        : "text/html".equals(contentType) ? this.config.htmlTtl
                                : this.config.otherTtl) < 600000L) {
                    freshness = 600000L;
                }

                cacheFile = this.pageRequest.file;
                modified = cacheFile.lastModified();
                if (modified + freshness >= (now = System.currentTimeMillis())) {
                    return 1;
                }

                // A stale file is revalidated only when no other fetch holds the address.
                if (!this.requestLocks.tryLock(this.pageRequest.lockKey)) {
                    return -2;
                }

                this.prepareRequest();
                String lastModif;
                // The response's Last-Modified value, when present, makes this a conditional
                // request.
                if ((lastModif = this.response.getHeader("Last-Modified")) != null) {
                    this.headers.setValue("If-Modified-Since", lastModif);
                }

                this.sendRequest();
                // A 304 status and an unchanged Last-Modified both keep the file and set its
                // timestamp to now, which restarts the freshness window. setLastModified failures
                // don't change the result.
                if (this.response.hasStatus(304)) {
                    try {
                        cacheFile.setLastModified(now);
                        return 1;
                    } catch (Exception ignored) {
                        return 1;
                    }
                } else if ((lastModif != null) && (lastModif.equals(this.response.getHeader("Last-Modified")))) {
                    try {
                        cacheFile.setLastModified(now);
                    } catch (Exception ignored) {
                    }

                    this.bodySource.close();
                    return 1;
                } else {
                    // Changed content: clearing isFile makes the response be handled like a new
                    // fetch.
                    this.pageRequest.isFile = false;
                    if (!this.task.followLinks) {
                        return 0;
                    } else if (this.isDuplicate()) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            } catch (Exception ex) {
                if (this.bodySource != null) {
                    this.bodySource.close();
                }

                throw ex;
            }
        }
    }
}
