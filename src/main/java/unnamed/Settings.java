/*
 * Holds the program's settings in one shared instance and moves them between its fields and a
 * Properties file. load points the instance at a data folder and opens the custom pages and the
 * log. It then reads each key with a default, fills the shared PageSource config, builds the surf
 * sets and the archives map, and writes a file of defaults when none exists. save copies a subset
 * of fields into the same Properties object and writes all of it, so keys that load read but save
 * does not set go back to disk as they were read. The remaining methods build the proxy's own
 * address and documentation links from bindAddress, port and langIndex.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The program's settings, one instance: read from and saved to config/settings.properties in
 * the data folder.
 */
public final class Settings {
    public static final Settings instance = new Settings();

    File dataDir = new File("data");
    File docDir;
    String bindAddress = "127.0.0.1";
    int port = 8080;
    int securePort = 8443;

    PageSource config = new PageSource();
    RequestLock requestLocks = new RequestLock();
    ProxyResolver proxyResolver;
    ProxySettings proxySettings = new ProxySettings();
    SurfSetList surfSets = new SurfSetList();
    /**
     * Every archive folder of every surf set, keyed by folder name. A later folder with the same
     * name replaces the earlier one's value but keeps its place in the order.
     */
    Map archives = new LinkedHashMap();

    boolean online = true;
    boolean logging = true;
    /** Whether the main window shows the log lines. */
    boolean displayProtocol = true;
    boolean logRequests = true;
    boolean logOutput = true;
    boolean runAfterSend;

    int clientFilterMode;
    AllowedRange[] allowedRanges;

    /** The listing page of a cached folder, and the host of the domain page. */
    String homePath = "_listing.html";
    String ownHost = "assistant-home.example";
    boolean allowSelf = true;
    int defaultScheme = -1;
    int maxDomains = 500;
    String defaultDomain = "a";
    int maxSetSize = 100;
    int minMapSize = 20;
    int sortIndex;
    int viewIndex;
    int pageSize = 25;
    boolean subdirs;
    boolean dirIcons = true;

    boolean blockAll;
    boolean blockNoHost;
    boolean blockNoQuery;
    /** Addresses never fetched (key blockList), and the restricted local pages with their login. */
    ContentFilter[] blockList = new ContentFilter[0];
    ContentFilter[] restrictedPages = new ContentFilter[0];
    String restrictedLogin;

    String rootPath = "/";
    int fontSize = 13;
    boolean showReloadLinks = true;
    String homeUrl = "/";
    String defaultProxy = "";
    int langIndex;

    /**
     * Kept from load to save so that keys without a field of their own survive a save.
     */
    Properties properties = new Properties();

    /** Reads the settings of a data folder, writing the defaults there on the first start. */
    void load(File dir) throws IOException {
        dataDir = dir;
        docDir = new File(dir, "documentation");
        CustomPages.load(new File(dir, "config/pages"));
        Logger.open(new File(dir, "report/history"));
        File file = new File(dir, "config/settings.properties");
        // Starts empty on each load, so keys from an earlier data folder don't carry over. A
        // missing file leaves every key at its default.
        properties = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        bindAddress = properties.getProperty("bindAddress", bindAddress);
        port = Integer.parseInt(properties.getProperty("port", Integer.toString(port)));
        securePort = Integer.parseInt(properties.getProperty("securePort", Integer.toString(securePort)));
        clientFilterMode = Integer.parseInt(properties.getProperty("clientFilterMode", "0"));
        String ranges = properties.getProperty("allowedRanges", "");
        if (!ranges.isEmpty()) {
            String[] list = ranges.split(",");
            allowedRanges = new AllowedRange[list.length];
            for (int i = 0; i < list.length; ++i) {
                String[] bounds = list[i].split("-");
                allowedRanges[i] = new AllowedRange(bounds[0], bounds[bounds.length - 1]);
            }
        }
        // Without a roots key, the one root is the cache folder inside the data folder.
        String roots = properties.getProperty("roots", new File(dir, "cache").getPath());
        config.roots = folders(roots);
        // Surf sets: "default" holds the roots, each key surfSet.<name> another set; surfSet names the active one.
        surfSets = new SurfSetList();
        surfSets.add(new SurfSet("default", config.roots));
        // The TreeSet sorts the keys, so the extra sets follow "default" in name order.
        // substring(8) cuts off "surfSet." and leaves the set name.
        for (String key : new TreeSet<>(properties.stringPropertyNames())) {
            if (key.startsWith("surfSet.")) {
                surfSets.add(new SurfSet(key.substring(8), folders(properties.getProperty(key))));
            }
        }
        // An unknown or missing active name gives index -1, which Math.max turns into 0, the
        // default set.
        selectSurfSet(surfSets.get(Math.max(0, surfSets.indexOf(properties.getProperty("surfSet", "default")))));
        // Goes through setOnline so that config.cacheEnabled follows the online flag.
        setOnline(Boolean.parseBoolean(properties.getProperty("online", "true")));
        logging = Boolean.parseBoolean(properties.getProperty("logging", "true"));
        displayProtocol = Boolean.parseBoolean(properties.getProperty("displayProtocol", "true"));
        blockList = ContentFilter.parse("blockList", properties.getProperty("blockList"));
        // Without a restrictedPages key, the proxy's own host is the one restricted page.
        restrictedPages = ContentFilter.parse("restrictedPages", properties.getProperty("restrictedPages", ownHost));
        restrictedLogin = properties.getProperty("restrictedLogin");
        config.filters = UrlPattern.parse(properties.getProperty("unfilteredPages"));
        config.rewriteLinks = Boolean.parseBoolean(properties.getProperty("rewriteLinks", "false"));
        config.revalidate = Boolean.parseBoolean(properties.getProperty("revalidate", "false"));
        String altRoot = properties.getProperty("altRoot");
        // altRoot lists folders separated by the path separator. When the key is absent,
        // config.altRoot is null.
        config.altRoot = altRoot == null ? null
            : Arrays.stream(altRoot.split(File.pathSeparator)).map(File::new).toArray(File[]::new);
        config.rewriteUserAgent = Boolean.parseBoolean(properties.getProperty("rewriteUserAgent", "false"));
        config.userAgentMode = Integer.parseInt(properties.getProperty("userAgentMode", "0"));
        config.userAgent = properties.getProperty("userAgent", "");
        config.stripReferer = Boolean.parseBoolean(properties.getProperty("stripReferer", "false"));
        config.keepCookies = Boolean.parseBoolean(properties.getProperty("keepCookies", "true"));
        // The three lifetimes default to 3600000 ms, which is one hour.
        config.defaultTtl = Long.parseLong(properties.getProperty("defaultTtl", "3600000"));
        config.htmlTtl = Long.parseLong(properties.getProperty("htmlTtl", "3600000"));
        config.otherTtl = Long.parseLong(properties.getProperty("otherTtl", "3600000"));
        config.htmlRevalidate = Boolean.parseBoolean(properties.getProperty("htmlRevalidate", "false"));
        config.otherRevalidate = Boolean.parseBoolean(properties.getProperty("otherRevalidate", "false"));
        config.compressOutput = Boolean.parseBoolean(properties.getProperty("compressOutput", "false"));
        config.chunkedOutput = Boolean.parseBoolean(properties.getProperty("chunkedOutput", "false"));
        config.proxyKeepAlive = Boolean.parseBoolean(properties.getProperty("proxyKeepAlive", "true"));
        config.timeoutSeconds = Integer.parseInt(properties.getProperty("timeoutSeconds", "30"));
        blockAll = Boolean.parseBoolean(properties.getProperty("blockAll", "false"));
        blockNoHost = Boolean.parseBoolean(properties.getProperty("blockNoHost", "false"));
        blockNoQuery = Boolean.parseBoolean(properties.getProperty("blockNoQuery", "false"));
        logRequests = Boolean.parseBoolean(properties.getProperty("logRequests", "true"));
        logOutput = Boolean.parseBoolean(properties.getProperty("logOutput", "true"));
        dirIcons = Boolean.parseBoolean(properties.getProperty("dirIcons", "true"));
        showReloadLinks = Boolean.parseBoolean(properties.getProperty("showReloadLinks", "true"));
        defaultProxy = properties.getProperty("defaultProxy", "");
        String script = properties.getProperty("proxyScript");
        // A script that fails to load is reported on stderr and leaves proxyResolver as it was, so
        // loading goes on.
        if (script != null) {
            try {
                proxyResolver = ProxyResolver.load(new File(script));
            } catch (Exception ex) {
                System.err.println("Proxy script " + script + ": " + ex);
            }
        }
        // On the first start, this creates the file found missing above, holding the keys that
        // save sets.
        if (!file.isFile()) {
            save();
        }
    }

    /** Writes the settings to the data folder. */
    void save() throws IOException {
        properties.setProperty("bindAddress", bindAddress);
        properties.setProperty("port", Integer.toString(port));
        properties.setProperty("securePort", Integer.toString(securePort));
        properties.setProperty("clientFilterMode", Integer.toString(clientFilterMode));
        StringBuilder roots = new StringBuilder();
        // Only the first surf set, "default", is saved as roots, so load must have run first to
        // add it. For example, folders /a and /b become "/a:/b" where the path separator is ':'.
        for (File root : surfSets.get(0).archives) {
            roots.append(roots.length() == 0 ? "" : File.pathSeparator).append(root.getPath());
        }
        properties.setProperty("roots", roots.toString());
        properties.setProperty("online", Boolean.toString(online));
        proxySettings.store();
        properties.setProperty("logging", Boolean.toString(logging));
        properties.setProperty("displayProtocol", Boolean.toString(displayProtocol));
        // Creates the parent folder first, since a new data folder has no config folder.
        File file = new File(dataDir, "config/settings.properties");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
    }

    /** The archive folders of a list separated by the path separator; each is known by its name. */
    private File[] folders(String list) {
        String[] names = list.split(File.pathSeparator);
        File[] folders = new File[names.length];
        for (int i = 0; i < names.length; ++i) {
            // Each name becomes a folder registered in archives under its last path element;
            // SuggestionSource searches every folder in that map.
            folders[i] = new File(names[i]);
            archives.put(folders[i].getName(), folders[i]);
        }
        return folders;
    }

    /**
     * Online, the browser's requests (config.cacheEnabled) and the prefetcher's (online) may go to the
     * network; offline they are answered from the cache alone.
     */
    void setOnline(boolean value) {
        online = value;
        config.cacheEnabled = value;
    }

    /** Makes a surf set the active one: its archives are the cache roots from then on. */
    void selectSurfSet(SurfSet set) {
        proxySettings.surfSetName = set.name;
        config.roots = set.archives;
    }

    /** Appends the proxy's own address, host:port. */
    void appendHost(StringBuilder sb) {
        sb.append(serverAddress());
    }

    String serverAddress() {
        return bindAddress + ':' + port;
    }

    /** Whether a URL's host names the proxy itself or one of its resource hosts. */
    boolean isLocalHost(HostInfo url) {
        // The own host counts only for a page with a dot after its first character that is not the
        // listing page. So "style.css" is local, while "_listing.html", "about" and ".htaccess"
        // are not.
        return serverAddress().equals(url.hostAndPort()) || "static.example".equals(url.host)
            || "acme.example".equals(url.host)
            || ("assistant-home.example".equals(url.host) && url.getPage() != null && url.getPage().indexOf('.') > 0
                && !url.getPage().equals(homePath));
    }

    /** The address of a documentation page: names holds its name in each language. */
    String lookup(String[] names, String anchor) {
        StringBuilder sb = new StringBuilder(100);
        appendPath(sb, names, anchor);
        return sb.toString();
    }

    void appendPath(StringBuilder sb, String[] names, String anchor) {
        sb.append("http://");
        appendHost(sb);
        sb.append("/documentation/");
        if (names != null) {
            sb.append(names[Math.min(langIndex, names.length - 1)]).append(".html");
        }
        if (anchor != null) {
            sb.append('#').append(anchor);
        }
    }

    boolean isEnglishLocale() {
        return langIndex == 0;
    }

    /** The host of the maker's site: the proxy's own address stands in for it. */
    String homeHost() {
        return serverAddress();
    }

    void appendVersion(StringBuilder sb) {
        sb.append(AppSettings.version);
    }

    String supportEmail() {
        return "postmaster@localhost";
    }

    void setPageSize(int size) {
        // Zero or negative sizes are ignored, and the old size stays.
        if (size > 0) {
            pageSize = size;
        }
    }
}
