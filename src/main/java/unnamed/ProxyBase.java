package unnamed;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

/**
 * One HTTP transfer between the cache and a server: the base of the client handler and of the
 * prefetcher. It holds the request, the cached copy and the server's answer.
 */
public class ProxyBase {
    protected static int processCount;

    protected int connectionMode;
    protected PageSource config;
    protected Settings settings = Settings.instance;
    protected LenientHeaders headers;
    protected HostInfo location;
    protected String referrer;
    protected RequestContext pageRequest;
    protected HttpResponse response;
    protected BodySource bodySource;
    protected ProbeRequest cachedEntry = new ProbeRequest();
    protected int cacheFlags;
    protected FilterChain filterChain;
    protected LogSink logSink;
    protected Collection<String> pendingKeys = new ArrayList<>();
    protected TaskQueue taskQueue = TaskQueue.INSTANCE;
    private int timeoutSeconds;

    protected ProxyBase(PageSource config) {
        this.config = config;
        timeoutSeconds = config.timeoutSeconds;
    }

    /** The upstream proxy that the proxy script names for the URL, or null for a direct one. */
    static ProxyAddress proxyFor(HostInfo url) {
        ProxyResolver resolver = Settings.instance.proxyResolver;
        return resolver == null ? null : resolver.findProxy(url);
    }

    /** Opens a connection to the URL's server, through the given upstream proxy if not null. */
    static Socket openSocket(HostInfo url, ProxyAddress proxy, int timeoutSeconds) throws IOException {
        Socket socket = new Socket();
        socket.setSoTimeout(timeoutSeconds * 1000);
        socket.connect(proxy == null ? new InetSocketAddress(url.host, url.port)
            : new InetSocketAddress(proxy.host, proxy.port), timeoutSeconds * 1000);
        if (!url.hasScheme(3)) {
            return socket;
        }
        if (proxy != null) {
            OutputStream out = socket.getOutputStream();
            out.write(("CONNECT " + url.host + ':' + url.port + " HTTP/1.1\r\nHost: " + url.host + ':' + url.port
                + "\r\n\r\n").getBytes("ISO-8859-1"));
            out.flush();
            HttpResponse answer = HttpResponse.read(socket.getInputStream());
            if (!answer.hasStatus(200)) {
                socket.close();
                throw new IOException("CONNECT " + answer.statusCode);
            }
        }
        SSLSocketFactory factory = TlsSupport.socketFactory != null ? TlsSupport.socketFactory
            : (SSLSocketFactory) SSLSocketFactory.getDefault();
        return factory.createSocket(socket, url.host, url.port, true);
    }

    /** Whether requests may go to the network: online; offline they are answered from the cache alone. */
    protected boolean allowRequest() {
        return settings.online;
    }

    /** Whether no network request may be made, after loading the cached copy's header into response. */
    protected boolean isResolved() throws IOException {
        prepareResponse(false);
        return !allowRequest();
    }

    /** Opens the cached copy; response becomes its stored header, or null without one. */
    protected void prepareResponse(boolean inMemory) throws IOException {
        response = pageRequest.isFile ? cachedEntry.read(pageRequest.file,
            headers == null ? "close" : headers.connectionValue()) : null;
    }

    /** Request headers for the prefetcher's current URL. */
    protected void prepareRequest() throws IOException {
        headers = new LenientHeaders(1, location);
        if (referrer != null) {
            headers.setValue("Referer", referrer);
        }
        headers.normalize();
        prepareResponse(false);
    }

    /**
     * Sends the request headers to the server and reads the answer's header into response; the
     * body waits in bodySource.
     */
    protected void sendRequest() throws IOException, CacheMissException {
        bodySource = null;
        ProxyAddress proxy = proxyFor(location);
        Socket socket;
        try {
            socket = openSocket(location, proxy, timeoutSeconds);
        } catch (SSLException ex) {
            throw new CacheMissException(ex.getMessage(), true, null);
        }
        try {
            OutputStream out = socket.getOutputStream();
            out.write(headers.toBytes(proxy != null && !location.hasScheme(3)));
            out.flush();
            InputStream in = new BufferedInputStream(socket.getInputStream());
            do {
                response = HttpResponse.read(in);
            } while (response.statusCode == 100);
            response.removeHeader("Keep-Alive");
            response.setConnection(response.contentLength() < 0 && !response.hasHeaderValue("Transfer-Encoding",
                "chunked") && !headers.hasMethod(3) ? "close" : headers.connectionValue());
            bodySource = new BodySource(socket, in, response, headers.hasMethod(3) ? null : pageRequest.file);
            if (headers.hasMethod(3)) {
                response.removeHeader("Transfer-Encoding");
            }
        } catch (SSLException ex) {
            socket.close();
            throw new CacheMissException(ex.getMessage(), true, null);
        } catch (IOException ex) {
            socket.close();
            throw ex;
        }
    }

    protected void setTimeout(int seconds) {
        timeoutSeconds = seconds;
    }

    protected void setKeepAlive(boolean keepAlive) {
        headers.setConnectionValue(keepAlive ? "keep-alive" : "close");
    }

    /** The redirect target of the answer, made absolute, or null. */
    protected String findRedirect() {
        String target = response == null ? null : response.getHeader("Location");
        if (target == null) {
            return null;
        }
        try {
            return new URL(new URL(location.toString()), target).toString();
        } catch (IOException ex) {
            return target;
        }
    }

    /** Ends a transfer: the server connection closes. */
    protected void finishRequest() {
        if (bodySource != null) {
            bodySource.close();
        }
        pendingKeys.clear();
    }

    protected void touch(File file) {
        file.setLastModified(System.currentTimeMillis());
    }

    /** Runs after a page was sent, when settings.runAfterSend asks for it; nothing by default. */
    protected void afterSend() {
    }

    protected void throttle(int seconds) {
    }

    protected boolean isDuplicate() {
        return true;
    }

    /** Queues the uncached pages the filter chain found, with the depth left; none below 0. */
    protected void queueLinks(int depth) {
        Collection<RequestContext> found = new ArrayList<>();
        for (String link : depth < 0 ? Collections.<String>emptySet() : filterChain.links) {
            RequestContext request = new RequestContext(new HostInfo(link), config.roots, config.docRoot,
                config.defaultFile, config.maxCacheSize, config.indexFiles);
            request.resolve();
            if (!request.isBlocked()) {
                request.mapToFile();
                request.locate();
                if (!request.isFile) {
                    found.add(request);
                }
            }
        }
        taskQueue.enqueue(found, location.toString(), config, depth, false);
        taskQueue.startWorkers(0);
    }

    protected void dumpDetails() {
        StringBuilder sb = newLog(300).append(location).append('\n');
        if (response != null) {
            sb.append(new String(response.toBytes(), java.nio.charset.StandardCharsets.ISO_8859_1));
        }
        log(sb);
    }

    protected StringBuilder newLog(int capacity) {
        return new StringBuilder(capacity).append(new SimpleDateFormat("HH:mm:ss ").format(new Date()));
    }

    protected void logEvent(CharSequence message, String detail) {
        StringBuilder sb = newLog(200);
        if (message != null) {
            sb.append(message);
        }
        log(sb.append(' ').append(location).append(detail == null ? "" : detail));
    }

    protected void logException(String message, Exception ex) {
        log(newLog(200).append(message == null ? "" : message).append(' ').append(location).append(": ").append(ex));
    }

    public void log(StringBuilder line) {
        LogSink.instance.write(line.append('\n').toString());
    }
}
