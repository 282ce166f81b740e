package unnamed;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One URL mapped onto the cache: root/label before the TLD/rest of the host/path. A query goes
 * into the file name after "%3f"; a folder URL gets the default file name. It can also fetch the
 * URL itself, as a probe.
 */
public class RequestContext {
    HostInfo url;
    String boundary;
    File[] roots;
    File docRoot;
    String defaultFile;
    int maxCacheSize;
    String[] indexFiles;

    String domain;
    String host;
    String path;
    String query;
    String lockKey;
    /** The entry's place below a root, as "/label/host/path". */
    String cachePath;
    File file;
    boolean isFile;
    boolean isDirectory;
    ContentFilter filter;
    /** The client's Accept-Encoding header. */
    String acceptEncoding;

    boolean connected;
    InputStream input;
    private Socket probe;

    RequestContext(HostInfo url, File[] roots, File docRoot, String defaultFile, int maxCacheSize,
            String[] indexFiles) {
        this(url, null, roots, docRoot, defaultFile, maxCacheSize, indexFiles);
    }

    RequestContext(HostInfo url, String boundary, File[] roots, File docRoot, String defaultFile,
            int maxCacheSize, String[] indexFiles) {
        this.url = url;
        this.boundary = boundary;
        this.roots = roots;
        this.docRoot = docRoot;
        this.defaultFile = defaultFile != null ? defaultFile : Settings.instance.config.defaultFile;
        this.maxCacheSize = maxCacheSize;
        this.indexFiles = indexFiles;
    }

    /** Derives the names of the entry and checks the block list. */
    void resolve() {
        String name = url.host;
        int last = name.lastIndexOf('.');
        if (last < 0 || Character.isDigit(name.charAt(name.length() - 1)) || name.startsWith("[")) {
            domain = name.replace(':', '_');
            host = domain + "/_";
        } else {
            int before = name.lastIndexOf('.', last - 1);
            domain = name.substring(before + 1, last);
            host = domain + '/' + (before < 0 ? "" : name.substring(0, before + 1)) + name.substring(last + 1);
        }
        if (url.port != (url.hasScheme(3) ? 443 : url.hasScheme(2) ? 21 : 80)) {
            host += "_" + url.port;
        }
        if (url.hasScheme(3)) {
            host += "_https";
        }
        path = url.getPath();
        query = url.getQuery();
        lockKey = url.toString();
        filter = ContentFilter.find(url);
    }

    /** True when the block list holds the URL. */
    boolean isBlocked() {
        return filter != null;
    }

    /** Computes the cache file of the URL below the first root. */
    void mapToFile() {
        String page = url.getPage();
        StringBuilder sb = new StringBuilder(100).append('/').append(host).append(path)
            .append(page != null ? page : defaultFile);
        if (query != null) {
            sb.append("%3f").append(toFileName(query));
        }
        cachePath = sb.toString();
        file = new File(roots[0], cachePath);
    }

    /** Looks the entry up on disk, in every root; the first root that has it wins. */
    void locate() {
        for (File root : roots) {
            File candidate = new File(root, cachePath);
            if (candidate.isFile()) {
                file = candidate;
                break;
            }
        }
        isFile = file.isFile();
        String page = url.getPage();
        isDirectory = page != null && new File(roots[0], host + path + page).isDirectory();
    }

    void reset(Object ignored) {
        isFile = false;
        isDirectory = false;
        file = null;
    }

    /** True for the proxy's restricted local pages: those that settings.restrictedPages names. */
    boolean isRestricted() {
        return ContentFilter.find(Settings.instance.restrictedPages, url) != null;
    }

    /**
     * True when the page passes the filter chain unchanged: an exclusion pattern (config.filters)
     * matches it. Called after resolve.
     */
    boolean isSkipped() {
        UrlPattern[] filters = Settings.instance.config.filters;
        for (int i = 0; filters != null && i < filters.length; ++i) {
            if (filters[i].matchesDomain(domain) && filters[i].matchesPath(path) && filters[i].matchesQuery(query)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the prefetcher queues the page's url(...) references: for any depth above 0. */
    boolean shouldFollowLinks() {
        return maxCacheSize > 0;
    }

    /** Whether the client gets the body gzip-compressed: compressOutput is on and it takes gzip. */
    boolean useGzip() {
        return Settings.instance.config.compressOutput && acceptEncoding != null && acceptEncoding.contains("gzip");
    }

    String encodingHint() {
        return null;
    }

    boolean isSecure() {
        return url.hasScheme(3);
    }

    /** A URL part as a file name: '/' and '?' escaped. */
    static String toFileName(String part) {
        return part.replace("%", "%25").replace("/", "%2f").replace("?", "%3f");
    }

    /** Opens a connection to the URL's server; connected tells whether it worked. */
    void connect() {
        try {
            probe = ProxyBase.openSocket(url, ProxyBase.proxyFor(url), Settings.instance.config.timeoutSeconds);
            connected = true;
        } catch (Exception ex) {
            connected = false;
        }
    }

    void sendRequest() {
        if (!connected) {
            return;
        }
        try {
            LenientHeaders request = new LenientHeaders(1, url);
            request.normalize();
            OutputStream out = probe.getOutputStream();
            out.write(request.toBytes(ProxyBase.proxyFor(url) != null && !url.hasScheme(3)));
            out.flush();
        } catch (Exception ex) {
            connected = false;
        }
    }

    /** Waits for the answer to begin; input then reads it from its status line. */
    void readHeaders() {
        if (!connected) {
            return;
        }
        try {
            input = new BufferedInputStream(probe.getInputStream());
            input.mark(8);
            byte[] start = input.readNBytes(5);
            input.reset();
            connected = "HTTP/".equals(new String(start, "ISO-8859-1"));
        } catch (Exception ex) {
            connected = false;
        }
    }
}
