package unnamed;

import java.io.File;

/**
 * Cache and transfer options of one surf set: where pages are stored, how long copies stay fresh
 * and how requests are rewritten. Shared by the client handlers and the prefetcher.
 */
public final class PageSource {
    public File[] roots;
    public File[] altRoot;
    public File docRoot;
    public String defaultFile = "index.html";
    public int maxCacheSize = 1;
    public String[] indexFiles;
    public String encoding = "UTF-8";

    public boolean cacheEnabled = true;
    public boolean revalidate;
    public boolean htmlRevalidate;
    public boolean otherRevalidate;
    public boolean compressOutput;
    public boolean chunkedOutput;
    public boolean rewriteLinks;
    public boolean proxyAuthEnabled;
    public String proxyAuthorization;
    public boolean proxyKeepAlive = true;
    public boolean rewriteUserAgent;
    public int userAgentMode;
    public String userAgent = "";
    public boolean stripReferer;
    public boolean keepCookies = true;

    /** Fresh times in milliseconds: unknown type, HTML, anything else. */
    public long defaultTtl = 3600000L;
    public long htmlTtl = 3600000L;
    public long otherTtl = 3600000L;
    public int timeoutSeconds = 30;

    public UrlPattern[] filters;
}
