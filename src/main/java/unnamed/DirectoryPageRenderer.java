package unnamed;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Renders the domain listing across all roots and the file listing of one directory with sorting
 * and paging. Per-render state is kept in fields such as out, letterLinks and countText, and each
 * render overwrites it.
 */
public final class DirectoryPageRenderer {

    /**
     * Settings instance that holds the application settings.
     */
    private static final Settings config = Settings.instance;
    /**
     * Read once, when the class is loaded.
     */
    private static final String host = config.serverAddress();

    private RequestHandler request;
    private PageSource paths;
    private HostInfo path;
    private UrlBuilder urlBuilder = new UrlBuilder();
    private String baseUrl = null;
    private String letterLinks = null;
    private String countText;
    private NameResolver fileChecker = new NameResolver();
    private StringBuilder out;

    public DirectoryPageRenderer(final RequestHandler req) {

        this.request = req;
        this.paths = req.config;
        this.path = req.location;

        // In extended mode baseUrl carries "?html=index"; it is appended after each row url.
        if (AppSettings.extended) {
            baseUrl = new StringBuilder("/").append(config.homePath)
                    .append("?html=index").toString();
            return;
        }
        baseUrl = new StringBuilder("/").append(config.homePath).toString();
    }


    /**
     * Builds the HTML-formatted list of links to subdomains
     * of the domain or links to directories in domain.
     *
     * @param q          the original query string.
     * @param dn         the validated directory name, or null if no extra subdirectories must be shown.
     * @param allDomains the set of all known domain names.
     * @return the HTML string.
     */
    public final String renderDomainPage(String q, String dn, Set allDomains) {

        final NumberFormat numberFormat = NumberFormat.getInstance();
        // countText first holds the total domain count, taken before buildLetterLinks filters the
        // set. It becomes the second value of the count message.
        countText = numberFormat.format(allDomains.size());

        final StringBuilder title;
        DomainPattern pattern;
        Map groupedDomains = null;
        Set groupKeys;
        Set dirNames = null;
        // layout selects the writer: 4 link list, 3 domain table, 2 directory table, 1 subfolders
        // of dn.
        int layout = 4;

        title = new StringBuilder().append(config.ownHost);

        if (dn != null) {
            // try to get known subfolders of current host
            final Set found;
            // When the directory has no subfolders in any root, dn becomes the query and the page
            // falls back to a domain listing.
            if (!(found = listDirectories(dn)).isEmpty()) {
                dirNames = found;
                layout = 1;
                title.append(": ").append(dn);
            } else {
                q = dn;
                dn = null;
            }
        }

        // parse the query pattern
        parse:
        if (dn == null) {
            String trimmed;
            if (q == null || (trimmed = q.trim()).isEmpty() || "*".equals(trimmed)) {
                pattern = null;
            } else {
                // see it for flags
                StringBuilder text = new StringBuilder(trimmed);
                int modes = 0;
                // * at start?
                if (text.charAt(0) == '*') {
                    text.deleteCharAt(0);
                    // Flag 4 marks a leading wildcard. It is assigned, not or-ed, and may later be
                    // replaced by 8.
                    modes = 4;
                }
                // * before the last dot or at the end?
                int index;
                // index ends on the character before the last dot, or on the last character when
                // there is no dot. "foo*.com" checks the '*' at 3 and becomes "foo.com" with flag
                // 2.
                if ((index = text.lastIndexOf(".")) == -1) {
                    index = text.length();
                }
                // -1 means the text starts with its last dot, as in ".com" or what "*.com" leaves.
                // Flag 8 then replaces any earlier flag.
                if (--index == -1) {
                    modes = 8;
                } else if (text.charAt(index) == '*') {
                    text = text.deleteCharAt(index);
                    modes |= 2;
                }
                // normalize the name
                String normalized;
                if ((normalized = DomainPattern.normalize(text.toString())) != null) {
                    String normalizedTld = null;
                    boolean numericTld = false;
                    int tldPos;
                    if ((tldPos = normalized.lastIndexOf('.')) != -1) {
                        // text starts with dot, so no host-name
                        if (tldPos == 0) {
                            // A leading dot means only a TLD was given. ".com" yields a flag-8
                            // pattern without a name, and a lone "." yields no pattern.
                            if (normalized.length() != 1) {
                                pattern = new DomainPattern(8, null, normalized.substring(1));
                                break parse;
                            }
                            pattern = null;
                            break parse;
                        }
                        normalizedTld = normalized.substring(tldPos + 1);
                        boolean mainTld = false;
                        // check if the part after the last dot starts with a digit
                        char check;
                        // A TLD starting with a digit counts as numeric, and any other first
                        // character as a main TLD, so exactly one of the two flags is set.
                        if ((check = normalizedTld.charAt(0)) >= '0' && check <= '9') {
                            numericTld = true;
                        } else {
                            mainTld = true;
                        }
                        if (mainTld && !numericTld) {
                            // Alphabetic TLD: it is cut off the name and kept as normalizedTld, so
                            // "foo.com" gives name "foo" and TLD "com".
                            normalized = normalized.substring(0, tldPos);
                        } else if (numericTld && !mainTld) {
                            // Numeric TLD: a full IP address is kept whole with no separate TLD.
                            // Otherwise the numeric part is dropped.
                            if (DomainPattern.isIpAddress(normalized)) {
                                normalizedTld = null;
                            } else {
                                numericTld = false;
                                normalized = normalized.substring(0, tldPos);
                                normalizedTld = null;
                            }
                        } else {
                            normalized = normalized.substring(0, tldPos);
                            normalizedTld = null;
                        }
                        // TLD but no host-name?
                        if (normalized.isEmpty()) {
                            // A name that was only a TLD leaves nothing to match, so there is no
                            // pattern.
                            pattern = null;
                            break parse;
                        }
                    }
                    // keep only the last name part, unless it is a numeric address
                    int lastDot;
                    if (numericTld || (lastDot = normalized.lastIndexOf('.')) == -1
                            || !(normalized = normalized.substring(lastDot + 1)).isEmpty()) {
                        if (modes == 0) {
                            // Without wildcards the mode is 1 when a non-numeric TLD was kept,
                            // otherwise 2.
                            modes = (!numericTld && normalizedTld != null) ? 1 : 2;
                        }
                        pattern = new DomainPattern(modes, normalized, normalizedTld);
                    } else {
                        pattern = null;
                    }
                } else {
                    pattern = null;
                }
            }
        } else {
            pattern = null;
        }

        // build the links to domains or subnames according to first character
        buildLetterLinks(pattern, allDomains);

        if (dn == null) {

            if (pattern != null) {
                title.append(": ").append(pattern);
                // A flag-8 pattern replaces the domain set with the domains that have a matching
                // subdirectory.
                if (pattern.hasFlag(8)) {
                    allDomains = listMatchingDomains(pattern);
                }
            }

            // show domains matching the pattern, if there are only some values to display
            if (pattern != null && pattern.name != null
                    || allDomains.size() <= config.maxSetSize) {
                // get the domains matching the pattern with group title as name key
                groupedDomains = listDomains(pattern);
                // remove all entries that have no subdomains
                for (final Iterator i = groupedDomains.entrySet().iterator(); i.hasNext(); ) {
                    // Domains without matching subdirectories are dropped, so they are neither
                    // counted nor written.
                    if (((SortedSet) ((Map.Entry) i.next()).getValue()).isEmpty()) {
                        i.remove();
                    }
                }
                groupKeys = groupedDomains.keySet();
                // Too many groups fall back to a plain link list of the remaining domain names.
                // Above minMapSize, the compact domain table is used instead of the full
                // subdirectory table.
                if (groupKeys.size() > config.maxSetSize) {
                    allDomains = groupKeys;
                    layout = 4;
                } else if (groupKeys.size() > config.minMapSize) {
                    layout = 3;
                } else {
                    layout = 2;
                }
            } else {
                layout = 4;
            }
        }

        // The first value is the number of entries shown (subfolders, domain groups or domains),
        // the second the total taken before filtering.
        countText = Messages.get(1074,
                new String[]{numberFormat
                        .format((dirNames != null) ? dirNames.size() : (groupedDomains != null) ? groupedDomains.size() : allDomains.size()),
                        countText});

        if (config.logging) {
            request.log(title);
        }

        // create html code
        out = new StringBuilder(10000).append(
                "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                        "<html xmlns='http://www.w3.org/1999/xhtml'><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><title>")
                .append(Messages.get(1084))
                .append("</title><link href='http://static.example/favicon.ico' rel='shortcut icon' /><link href='http://static.example/lsr.css' rel='stylesheet' title='default' type='text/css' />");


        appendHeader(dn, pattern);
        out.append("<div id='content'>");

        // write the listing
        if (dn == null) {
            if (layout == 4) {
                layout = writeLinkList(allDomains);
            } else if (layout == 3) {
                layout = writeDomainTable(groupedDomains);
            } else {
                layout = writeDirTable(groupedDomains);
            }
        } else {
            final String[][][] groupRows = groupByDomain(dn, dirNames);
            layout = writeGroupRows(dn, groupRows);
        }
        // layout now holds the count returned by the writer. Lists longer than 50 repeat the
        // letter links below the content.
        if (layout > 50) {
            out.append("<br />").append(letterLinks);
        }
        out.append("</div>");
        HtmlPages.appendFooter(out, "http://static.example/", null);
        return out.toString();
    }

    /**
     * Writes the head line, the history links, the search forms and the
     * letter links of the domain page.
     *
     * @param dn      the validated directory name, or null.
     * @param pattern the parsed domain pattern, or null.
     */
    private void appendHeader(final String dn, final DomainPattern pattern) {
        out.append("</head><body><table cellpadding='0' cellspacing='0' width='100%'><tr id='n'><td>&nbsp;<a href='http://");
        // Only the unfiltered listing links to host. Filtered and directory views link to the
        // domain page.
        if (dn == null && pattern == null) {
            out.append(host).append("'><img src='http://static.example/20.png' alt='").append(Messages.get(52))
                    .append("' title='").append(Messages.get(52)).append("' /></a>");
        } else {
            out.append(config.ownHost).append("'><img src='http://static.example/20.png' /></a>");
        }
        out.append("</td><td colspan='3' align='right'>");
        if (AppSettings.extended) {
            writeHistoryLinks("http://static.example/", Views.sideView, "domainDescription");
        }
        out.append("</td></tr>");
        if (AppSettings.extended) {
            writeArchiveSelect("http://static.example/", null,
                    dn == null && pattern != null ? pattern.siteName() : dn);
        }
        out.append("<form action='http://").append(config.ownHost)
                .append("' method='get' accept-charset='UTF-8'><tr id='f'><td>&nbsp;&nbsp;<input type='image' title='")
                .append(Messages.get(1083))
                .append("' src='http://static.example/18.png' /></td><td><input name='q' type='text' size='18'");
        final String value;
        // The search box shows the first letter of dn plus '*', e.g. "e*" for "example", otherwise
        // the pattern text.
        if ((value = dn != null ? String.valueOf(dn.charAt(0)) + '*' : pattern != null ? pattern.toString() : null) != null) {
            out.append(" value='").append(escapeHtml(value)).append('\'');
        }
        out.append(" /></td><td width='100%' colspan='2'>&nbsp;&nbsp;").append(letterLinks)
                .append("</td></tr></form><tr><td align='right' colspan='4'>").append(countText)
                .append("&nbsp;</td></tr></table>");
    }


    /**
     * Builds the HTML-formatted list of links to files and
     * subdirectories in the given directory of the host domain.
     *
     * @param q  the original query string.
     * @param dn the validated directory name.
     * @param pm the request parameters.
     * @return the HTML string.
     */
    public final String renderDirectoryPage(String q, final String dn, final ParameterMap pm) {

        String key;
        final String searchPath;
        PathPattern pattern;
        Map files, directories;
        List<File> validRoots = null;

        // automatic Settings
        if (null != (key = pm.get("sort", null))) {
            // Tries indexes 3 down to 0. An unknown key leaves the index as it was.
            for (int i = Options.sortKeys.length; i-- > 0; ) {
                if (Options.sortKeys[i].equals(key)) {
                    config.sortIndex = i;
                    break;
                }
            }
        }
        if (AppSettings.extended) {
            if (null != (key = pm.get("view", null))) {
                for (int i = Options.viewKeys.length; i-- > 0; ) {
                    if (Options.viewKeys[i].equals(key)) {
                        config.viewIndex = i;
                        break;
                    }
                }
            }
            config.setPageSize(pm.getInt("hit", config.pageSize));
        }
        config.subdirs = pm.getFlag("subdir", config.subdirs);

        // load all entries of the directory, optionally including those of its subdirectories
        directories = new TreeMap();
        files = new HashMap();
        // validRoots is only filled for the flat listing. With subdirs it stays null, which
        // writeArchiveSelect takes as all roots.
        if (config.subdirs) {
            collectRecursive(directories, files, dn);
        } else {
            validRoots = collectRootEntries(directories, files, dn);
        }

        if (q == null || (q = q.trim()).isEmpty() || "*".equals(q)) {
            pattern = null;
        } else {
            // see it for flags
            int modes = 0;
            // * at start?
            if (q.startsWith("*")) {
                // "*abc*" gives mode 6 (contains), "*abc" gives 4 (suffix), and "abc*" or plain
                // "abc" gives 2 (prefix). A query of only wildcards, such as "**", gives no
                // pattern.
                modes = 4;
                q = q.substring(1).trim();
            }
            // * at end?
            if (q.endsWith("*")) {
                modes |= 2;
                q = q.substring(0, q.length() - 1).trim(); // remove trailing *
            }

            // normalize the name
            if (!q.isEmpty()) {
                if (modes == 0) {
                    modes = 2;
                }
                final String normalized;
                if ((normalized = PathPattern.normalize(q)) != null) {
                    pattern = new PathPattern(modes, normalized);
                } else {
                    pattern = null;
                }
            } else {
                pattern = null;
            }

        }

        final StringBuilder title = new StringBuilder()
                .append(config.homePath);
        if (pattern != null) {
            title.append(": ").append(pattern);
        }
        if (config.logging) {
            request.log(title);
        }

        // build the letter links and filter the files by the pattern
        indexEntries(pattern, files.entrySet());

        // create html code
        searchPath = path.hasScheme(3)
                ? "https://static.example/"
                : "http://static.example/";
        out = new StringBuilder(10000).append(
                "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                        "<html xmlns='http://www.w3.org/1999/xhtml'><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><title>")
                .append(config.homePath).append(": ");
        path.appendTo(out);
        out.append("</title><link href='").append(searchPath).append("favicon.ico' rel='shortcut icon' /><link href='")
                .append(searchPath).append("lsd.css' rel='stylesheet' title='default' type='text/css' />");

        // write the headline and search selection
        writeHeader(searchPath, pattern, validRoots);
        out.append("<div id='content'>");
        writeResults(directories, files, pattern, pm, searchPath);
        HtmlPages.appendFooter(out, searchPath, null);
        return out.toString();

    }


    /**
     * Checks if a file exists in the directory <var>q</var> or one of its
     * subdirectories in any of the roots.
     *
     * @param q the directory name relative to the roots.
     * @return <code>true</code> if a file could be found.
     */
    public final boolean existsInRoots(final String q) {

        // Roots are checked from last to first, and the first hit ends the search.
        File[] dirs = paths.roots;
        int dirsLength = dirs.length;
        while (dirsLength-- > 0) {
            if (hasFileIn(new File(dirs[dirsLength], q))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the requested file is in the directory or in a sub-directory
     * of the directory.
     *
     * @param dir the directory that is searched for the file, or in one of its subdirectories.
     * @return <code>true</code> if the file could be found.
     */
    private boolean hasFileIn(final File dir) {

        final String[] ss;
        // list() returns null when dir cannot be listed as a directory, which counts as not found.
        if ((ss = dir.list()) == null) {
            return false;
        }
        // 1st do short scan for files
        for (int fileNo = ss.length; fileNo-- > 0; ) {
            // All files of this level are checked before any recursion. Their slots are nulled so
            // the second pass visits only subdirectories.
            final String fileName = ss[fileNo];
            File f;
            if (!(f = new File(dir, fileName)).isDirectory()) {
                // do not check files in following directory recursion
                ss[fileNo] = null;
                if (fileChecker.resolve(f, fileName) != null) {
                    return true;
                }
            }
        }
        // 2nd do deep scan into subdirectories, if nothing found yet
        for (int i = ss.length; i-- > 0; ) {
            String s;
            if ((s = ss[i]) != null) {
                if (hasFileIn(new File(dir, s + '/'))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if the requested file <var>f</var> exists in the <var>dn</var> relative to one
     * of the roots.
     *
     * @param f  the relative path that prefixes the found names.
     * @param dn the directory inside the roots to search for the file.
     * @return the relative path to the concrete file, or null if the file could not be found.
     */
    public final String findFileInRoots(final String f, final String dn) {

        final File[] dirs = paths.roots;
        for (int i = dirs.length; i-- > 0; ) {
            final String filePath;
            if ((filePath = findFileIn(f, new File(dirs[i], dn))) != null) {
                return filePath;
            }
        }
        return null;
    }

    /**
     * Searches for a file inside the <var>dir</var>, returning the path to the file.
     * <p/>
     * This method returns <var>f</var> itself if it is a valid directory. Otherwise it searches
     * first the given directory for a file and then its sub directories. The first match will
     * be returned.
     * </p>
     *
     * @param f   the relative path of <var>dir</var>.
     * @param dir the directory to search.
     * @return the relative path of the found file, or null.
     */
    private String findFileIn(final String f, final File dir) {
        // f is checked as a directory against the roots, not against dir, and is returned as is
        // when valid.
        if (isValidDirectory(f)) {
            return f;
        }

        final String[] ss;
        if ((ss = dir.list()) == null) {
            return null;
        }

        // 1st do short scan for files
        String p, s;
        for (int i = ss.length; i-- > 0; ) {
            final String fileName = ss[i];
            File file;
            if (!(file = new File(dir, fileName)).isDirectory()) {
                ss[i] = null; // do not check files in following directory recursion
                if ((s = fileChecker.resolve(file, fileName)) != null) {
                    // The result is f plus the name returned by resolve, which may differ from
                    // fileName.
                    return new StringBuilder(50).append(f).append(s).toString();
                }
            }
        }
        // 2nd do deep scan into subdirectories, if nothing found yet
        for (int i = ss.length; i-- > 0; ) {
            if ((s = ss[i]) != null) {
                // Each level extends the relative path by the subdirectory name and '/', e.g.
                // "docs/" and "a" give "docs/a/".
                if ((p = findFileIn(new StringBuilder(50).append(f).append(s).append('/').toString(), new File(dir, s + '/'))) != null) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Collects the files and directories in the given directory name from
     * all configured <var>dirs</var>.
     * <p/>
     * This method adds all sub-directories to the <var>directories</var> map, the files to the <var>files</var> map.
     * The roots that contain the given directory will be returned. When a name
     * exists twice, the first occurrence will stay and additional occurrences will
     * be ignored.
     *
     * @param directories the map for collecting directories to be sorted.
     * @param files       the map for collecting files to be sorted.
     * @param dn          the name of the directory that contains the files
     * @return the roots that contain the directory
     */
    private List collectRootEntries(final Map directories, final Map files, final String dn) {

        final Set fileNames = new HashSet();
        final int docLength = paths.roots.length;
        final List archives = new ArrayList(docLength);
        // Roots are scanned in index order, so for a name present in several roots the first root
        // wins. fileNames spans all roots, so a directory also hides a file of the same name in a
        // later root.
        for (int docNo = 0; docNo < docLength; docNo++) {
            final File hostRoot = paths.roots[docNo];
            File validDir;
            if ((validDir = new File(hostRoot, dn)).exists() && validDir.isDirectory()) {
                // The returned list holds, in root order, every root that contains dn.
                archives.add(hostRoot);
                // collect all files and directories from the directory
                final String[] names = validDir.list();
                String fileName;
                File file;
                for (int i = names.length; i-- > 0; ) {
                    // ignore names found multiple times
                    if (!fileNames.contains(fileName = names[i])) {
                        fileNames.add(fileName);
                        if ((file = new File(validDir, fileName)).isDirectory()) {
                            directories.put(fileName, new DirEntry(file, urlDecode(fileName)));
                        } else {
                            // A file whose entry or key cannot be built is skipped.
                            try {
                                FileEntry fe = new FileEntry(file, urlDecode(fileName));
                                // Files are keyed by keyOf rather than by raw name, and a second
                                // file with the same key is ignored.
                                fileName = fileChecker.keyOf(fe, paths.encoding);
                                if (!files.containsKey(fileName)) {
                                    files.put(fileName, fe);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }
        }
        return archives;
    }

    /**
     * Collects the whole tree below dn from every root. fileNames is shared across roots, so each
     * relative path is taken from the first root that has it.
     */
    private void collectRecursive(final Map directories, final Map files, final String dn) {
        final HashSet fileNames = new HashSet();
        // collect all directories from each root separately
        File validDir;
        File[] dirs = paths.roots;
        int docLength = dirs.length;
        for (int docNo = 0; docNo < docLength; docNo++) {
            if ((validDir = new File(dirs[docNo], dn)).exists() && validDir.isDirectory()) {
                collectFiles(fileNames, directories, files, validDir, "");
            }
        }
    }

    /**
     * Recursively adds all contents of a directory to given maps.
     * <p/>
     * This method adds the sub-directories to the <var>directories</var> map, and the files to the
     * <var>files</var> map. When a name exists twice, the first directory that contains the name is
     * added. All additional occurrences of a name or path will be ignored.
     * </p>
     *
     * @param fileNames   the set of already collected relative names.
     * @param directories the map for collecting the directories, or null.
     * @param files       the map for collecting the files to be sorted.
     * @param dirToCrawl  the directory to crawl.
     * @param f           the relative path to be added to each name to form a relative path.
     */
    private void collectFiles(final Set fileNames, final Map directories, final Map files, final File dirToCrawl, final String f) {

        final String[] subNames = dirToCrawl.list();
        File fileToCrawl;
        String fileName, relName;
        for (int fileNo = subNames.length; fileNo-- > 0; ) {
            // relName is the path relative to the start, e.g. f "a/" and name "b" give "a/b".
            // Duplicate files are matched on this full path. A folder is crawled in every root
            // that has it, so files only in a later root's copy are kept.
            if (!fileNames.contains(relName = f + (fileName = subNames[fileNo]))
                    || new File(dirToCrawl, fileName).isDirectory()) {
                fileNames.add(relName);
                if ((fileToCrawl = new File(dirToCrawl, fileName)).isDirectory()) {
                    if (directories != null) {
                        directories.put(fileName, new DirEntry(fileToCrawl, urlDecode(fileName)));
                    }
                    // Only the first level of directories goes into the map; passing null keeps
                    // deeper ones out, but their files are still collected.
                    collectFiles(fileNames, null, files, fileToCrawl, relName + "/");
                } else {
                    try {
                        FileEntry fe = new FileEntry(fileToCrawl, f, urlDecode(fileName));
                        // File keys carry the relative prefix, so equal names in different
                        // subdirectories stay distinct.
                        fileName = f + fileChecker.keyOf(fe, paths.encoding);
                        if (!files.containsKey(fileName)) {
                            files.put(fileName, fe);
                        }
                    } catch (final Exception ignored) {
                    }
                }
            }
        }
    }


    /**
     * Referrenced from: renderDomainPage<br>
     *
     * Counts the domains starting with a-z and 0-9 and builds the letter links.
     * <p/>
     * This method checks the first character of all names in the given set. For each
     * found char a-z or 0-9 a link is written to the letter links. Names not matching
     * the pattern are removed from the set.
     * </p>
     *
     * @param pattern    possible pattern to reduce the listed values, may be null
     * @param allDomains the  set of domains where letters should be read as filter
     */
    private void buildLetterLinks(final DomainPattern pattern, final Set allDomains) {

        // slots 0-25 hold the letters, slots 26-35 the digits
        final char[] allowedChars = new char[36];
        final int[] allowedCount = new int[36];
        char c;
        String domain;
        for (final Iterator i = allDomains.iterator(); i.hasNext(); ) {
            // Counts are taken over every name before filtering, so the link titles show totals
            // for the whole set. Upper-case initials share the lower-case slot. Names starting
            // with any other character are not counted but are still filtered.
            if ((c = (domain = (String) i.next()).charAt(0)) >= 'a' && c <= 'z') {
                allowedChars[c - 'a'] = c;
                allowedCount[c - 'a']++;
            } else if (c >= '0' && c <= '9') {
                allowedChars[c - '0' + 26] = c;
                allowedCount[c - '0' + 26]++;
            } else if (c >= 'A' && c <= 'Z') {
                allowedChars[c - 'A'] = (char) (c + ('a' - 'A'));
                allowedCount[c - 'A']++;
            }
            // Removes through the iterator, so the caller's set loses every non-matching name.
            // renderDomainPage relies on this to shrink allDomains.
            if ((pattern != null) && !pattern.matchesName(domain)) {
                i.remove();
            }
        }
        final StringBuilder buildLinkText = new StringBuilder(200);
        // A one-character suffix without flag 4 marks its letter as selected; it is written bold
        // instead of as a link.
        final char selectedChar = (pattern != null && pattern.suffix != null && pattern.suffix.length() == 1 && !pattern.hasFlag(4)) ? pattern.suffix.charAt(0) : 0;
        for (int i = 0; i <= 35; i++) {
            // Unused slots hold char 0, which is below '0', so only initials that occurred get a
            // link. Letters come first, then digits.
            if ((c = allowedChars[i]) >= '0') {
                if (c == selectedChar) {
                    buildLinkText.append("<b title='")
                            .append(allowedCount[i]).append("'>")
                            .append(c).append("</b> ");
                } else {
                    buildLinkText.append("<a href='http://").append(config.ownHost).append('?').append(c)
                            .append("' title='").append(allowedCount[i]).append("'>")
                            .append(c).append("</a> ");
                }
            }
        }
        letterLinks = buildLinkText.toString();
    }


    /* Referrenced from: renderDirectoryPage
     *
     * Counts the files by their first character and builds the letter links.
     * <p/>
     * This method checks the first character of the name of each entry in the given set.
     * Entries not matching the pattern are removed from the set.
     * </p>
     *
     * @param pattern the pattern for the filenames
     * @param fileList the FileEntrys to build the link list from
     */
    private void indexEntries(final PathPattern pattern, final Set fileList) {

        final CharIndex allowedCount = new CharIndex();
        CharCount counter;
        char c;
        String entryName;
        for (final Iterator i = fileList.iterator(); i.hasNext(); ) {
            c = (entryName = ((FileEntry) ((Map.Entry) i.next()).getValue()).name).charAt(0);
            if ((counter = allowedCount.get(c)) == null) {
                allowedCount.add(c);
            } else {
                counter.count++;
            }
            if (pattern != null) {
                boolean matches;
                switch (pattern.mode) {
                    case 1:
                    case 2:
                        matches = entryName.startsWith(pattern.text);
                        break;
                    case 4:
                        matches = entryName.endsWith(pattern.text);
                        break;
                    // Case 6 falls through into default when the text is found, and that
                    // fall-through is what sets matches to true on a hit. Any mode other than 1,
                    // 2, 4 and 6 matches every entry.
                    case 6:
                        if (entryName.indexOf(pattern.text) == -1) {
                            matches = false;
                            break;
                        }
                    default:
                        matches = true;
                        break;
                }
                if (!matches) {
                    i.remove();
                }
            }
        }
        // As in buildLetterLinks, a one-character text without flag 4 shows its initial as
        // selected.
        final char selectedChar = (pattern != null
                && pattern.text != null
                && pattern.text.length() == 1
                && !pattern.hasFlag(4)) ? pattern.text.charAt(0) : 0;

        final StringBuilder buildLinkText = new StringBuilder(2000);
        // Initials are sorted by char code and may be any character, not only a–z and 0–9, so each
        // is HTML-escaped for the link.
        final int[] allowedChars = allowedCount.keys();
        Arrays.sort(allowedChars);
        for (int i = 0; i < allowedChars.length; i++) {
            c = (char) allowedChars[i];
            final int cc = allowedCount.countOf(c);
            final String letter = escapeHtml(String.valueOf(c));
            if (c == selectedChar) {
                buildLinkText.append("<b title='").append(cc)
                        .append("'>").append(letter).append("</b> ");
            } else {
                buildLinkText.append("<a href='").append(config.homePath)
                        .append('?').append(letter).append("' title='").append(cc)
                        .append("'>").append(letter).append("</a> ");
            }
        }
        letterLinks = buildLinkText.toString();
    }


    /**
     * Writes the list of found directories and files.
     * <p/>
     * This method outputs the files in the selected view mode, and paginates the
     * list of found files with page links.
     * </p>
     *
     * @param dir     the directory contents to print out.
     * @param files   the file contents to print out.
     * @param pattern the pattern to include in the link query
     * @param pm      the query parameters to extact the "start" parameter.
     * @param bulk    the URL-prefix for the static sources.
     */
    private void writeResults(final Map dir, final Map files, final PathPattern pattern, final ParameterMap pm, final String bulk) {

        FileEntry[] slice = null;
        int start, total = -1, end = -1;
        Set set;
        List resultList;

        start = Math.max(0, pm.getInt("start", 0));
        // View 3 shows everything without paging: start is forced to 0 and no slice is built.
        if (config.viewIndex != 3) {
            resultList = new ArrayList(config.pageSize);
            for (final Iterator i = (set = files.entrySet()).iterator(); i.hasNext(); ) {
                FileEntry e;
                // Entries of kind 0 and 2 move out of files into the paged list. Every other kind
                // stays in files and is written after the page, unpaged.
                if ((e = (FileEntry) ((Map.Entry) i.next()).getValue()).kind != 0
                        && e.kind != 2) {
                    continue;
                }
                i.remove();
                resultList.add(e);
            }
            if (!resultList.isEmpty()) {
                final FileEntry[] entryList = sortEntries(resultList);
                total = entryList.length;
                {
                    int lastPage;
                    // Rounds start down to a page boundary: start 37 with pageSize 25 becomes 25.
                    // A start at or past total moves back to the last page, the one holding index
                    // total − 1. For example, start 100 with total 60 and pageSize 25 becomes 50.
                    if ((start = (start / config.pageSize) * config.pageSize) >= total) {
                        start = ((lastPage = total - 1) < 0) ? 0 : (lastPage / config.pageSize) * config.pageSize;
                    }
                    if ((end = start + config.pageSize) > total) {
                        end = total;
                    }
                }
                // slice holds end − start entries, e.g. start 25 and end 50 give 25.
                slice = new FileEntry[end - start];
                System.arraycopy(entryList, start, slice, 0, slice.length);
                fileChecker.setResults(slice, config.viewIndex);
            }
        } else {
            start = 0;
        }

        final ResultWriter results = new ResultWriter(out, config.config.encoding, bulk);
        // Directories appear only on the first page.
        if (start == 0 && !dir.isEmpty()) {
            results.writeDirs(dir);
        }

        if (slice != null) {
            switch (config.viewIndex) {
                case 1:
                    results.writeListView(slice);
                    break;
                case 2:
                    results.writeGridView(slice);
                    break;
                default:
                    results.writeFiles(slice);
                    break;
            }
        }
        // end and total stay -1 when nothing was paged (view 3, or no entry of kind 0 or 2). The
        // remaining entries are then always written. Otherwise they are written only on the page
        // that reaches the end of the list.
        if (end == total && !files.isEmpty()) {
            results.writeFiles(sortEntries(files.values()));
        }

        // create page with jumps below the table
        if (AppSettings.extended && total > config.pageSize) {
            out.append("<center>");
            // The previous link is plain text on the first page. The next link below is plain text
            // once the current page reaches total.
            if (start - config.pageSize < 0) {
                out.append("&lt; ");
            } else {
                out.append("<a href='").append(config.homePath).append("?start=")
                        .append(start - config.pageSize).append(pattern != null ? "&amp;q=" + escapeHtml(pattern) : "")
                        .append("'>&lt; </a>");
            }
            int pageNo = 1;
            // One link per page, starting at offset 0. Page numbers start at 1, and the current
            // page is written as plain text.
            for (int i = 0; i < total; i += config.pageSize, pageNo++) {
                if (i == start) {
                    out.append(pageNo).append(' ');
                    continue;
                }
                out.append("<a href='").append(config.homePath)
                        .append("?start=").append(i);
                if (pattern != null) {
                    out.append("&amp;q=").append(escapeHtml(pattern));
                }
                out.append("'>").append(pageNo).append("</a> ");
            }
            if (start + config.pageSize >= total) {
                out.append(" >");
            } else {
                out.append("<a href='").append(config.homePath)
                        .append("?start=").append(start + config.pageSize)
                        .append(pattern != null ? "&amp;q=" + escapeHtml(pattern) : "").append("'> ></a>");
            }
            out.append("</center>\n");
        }
        out.append("</div>");
    }


    /**
     * Ranks and sorts a collection of file entries.
     * <p/>
     * This method assigns each entry a rank derived from its kind and its type,
     * then sorts the entries with the comparator selected by <var>sortIndex</var>.
     * </p>
     *
     * @param list the <var>FileEntry</var>s to sort.
     * @return the array of sorted <var>FileEntry</var>s.
     */
    private FileEntry[] sortEntries(final Collection list) {

        final FileEntry[] entryList = new FileEntry[list.size()];
        int i = 0;
        FileEntry fe;
        for (final Iterator fi = list.iterator(); fi.hasNext(); ) {
            entryList[i++] = fe = ((FileEntry) fi.next());
            // Kinds 0 and 2 rank first (0 and 1). Other entries rank 2 to 13 by type, and unknown
            // types rank 14. The rank is stored on the entry and rewritten on every sort.
            if (fe.kind == 0) {
                fe.rank = 0;
            } else if (fe.kind == 2) {
                fe.rank = 1;
            } else {
                switch (fe.type) {
                    case 1:
                        fe.rank = 2;
                        break;
                    case 2:
                        fe.rank = 9;
                        break;
                    case 3:
                        fe.rank = 12;
                        break;
                    case 4:
                        fe.rank = 11;
                        break;
                    case 5:
                        fe.rank = 6;
                        break;
                    case 6:
                        fe.rank = 8;
                        break;
                    case 7:
                        fe.rank = 4;
                        break;
                    case 8:
                        fe.rank = 13;
                        break;
                    case 9:
                        fe.rank = 3;
                        break;
                    case 10:
                        fe.rank = 5;
                        break;
                    case 11:
                        fe.rank = 10;
                        break;
                    case 12:
                        fe.rank = 7;
                        break;
                    default:
                        fe.rank = 14;
                        break;
                }
            }
        }
        final Comparator comparator;
        // SORT_RANK, SORT_SIZE and SORT_NAME select their comparators. Any other index, such as 3,
        // sorts by path.
        switch (config.sortIndex) {
            case SORT_RANK:
                comparator = defaultComparator;
                break;
            case SORT_SIZE:
                comparator = sizeComparator;
                break;
            case SORT_NAME:
                comparator = nameComparator;
                break;
            default:
                comparator = pathComparator;
                break;
        }
        // sort the entries in the requested order
        Arrays.sort(entryList, comparator);
        return entryList;
    }

    /**
     * Writes the subdomainHit groups to a links table.
     * <p/>
     * This method groups the subdomains of each domain, then writes
     * the rows of each group to the result page.
     * </p>
     *
     * @param subdomainHits the alphabetic sets with the domains to print out as table.
     * @return the number of printed domains.
     */
    private int writeDirTable(final Map subdomainHits) {

        out.append("<table cellpadding='0' cellspacing='0'>\n");

        int rowClass = 'g', count = 0;
        for (final Iterator i = subdomainHits.entrySet().iterator(); i.hasNext(); ) {
            final Map.Entry m = (Map.Entry) i.next();
            final String key = (String) m.getKey();
            final Set subdomains = (Set) m.getValue();
            final String[][][] groupRows = groupByDomain(key, subdomains);
            // test if extended domain display is possible
            final boolean groupedRows = subdomains.size() > 10 && groupRows[0][0][5] != null;
            if (!groupedRows) {
                // Ungrouped keys alternate per key between no class and 'g'. Grouped keys
                // alternate per group between 'G' and no class.
                rowClass = rowClass == 'w' ? 'g' : 'w';
            }
            for (int r = 0; r < groupRows.length; r++) {
                final String[][] pairs = groupRows[r];
                if (groupedRows) {
                    rowClass = rowClass == 'w' ? 'G' : 'w';
                }
                // count adds up rows, not keys, and is returned as the number of printed entries.
                count += pairs.length;
                for (int p = 0; p < pairs.length; p++) {
                    final String[] pair = pairs[p];
                    final String url = escapeHtml(pair[0]);
                    final String subDomainPart = escapeHtml(pair[2]);
                    final String domainName = escapeHtml(pair[3]);
                    final String title = pair[4];
                    out.append("<tr");
                    if (rowClass != 'w') {
                        out.append(" class='").append((char) rowClass).append('\'');
                    }
                    out.append("><th><a href='").append(url).append('/').
                            append(config.homePath).append("'>ls</a><a href='")
                            .append(url).append(baseUrl).append("'><img src='");
                    if (config.dirIcons) {
                        out.append(url).append('/').append(config.homePath)
                                .append("?dir");
                    } else {
                        out.append("http://static.example/14.png");
                    }
                    out.append("' width='16' height='16' /></a></th><td class='sub'><a href='")
                            .append(url).append("'>").append(subDomainPart);
                    // if groupedRows, add key to domain, otherwise to subname
                    if (groupedRows) {
                        out.append("</a></td><td class='dt'><a href='").
                                append(url).append("'>").append(domainName).append("<b>").append(escapeHtml(key));
                    } else {
                        out.append(domainName).append("</a></td><td class='dt'><a href='").
                                append(url).append("'>").append(escapeHtml(key)).append("<b>");
                    }
                    out.append(title).append("</b></a></td></tr>\n");
                }
            }
        }
        out.append("</table>");
        return count;
    }


    /**
     * Resolves each subdirectory into its link data and returns the rows as groups, each sorted by
     * key. Every row is the six-element array described below.
     */
    private String[][][] groupByDomain(final String dn, final Set subdomainHits) {
        final TreeMap groupRows = new TreeMap();
        boolean groupResults = subdomainHits.size() > 10;

        if (groupResults) {
            int multiDots = 0;
            for (final Iterator ix = subdomainHits.iterator(); ix.hasNext(); ) {
                final String s = (String) ix.next();
                final int p0;
                // test for 2 dots or more
                if ((p0 = s.indexOf('.')) != -1 && s.indexOf('.', p0 + 1) != -1) {
                    multiDots++;
                }
            }
            // Grouping by last label needs more than 10 names and more than 10 of them with at
            // least two dots, such as "a.b.c".
            groupResults = multiDots > 10;
        }

        for (final Iterator si = subdomainHits.iterator(); si.hasNext(); ) {
            final String subDomain = (String) si.next();
            final String url = urlBuilder.resolve(dn, subDomain);
            // domain and title are read straight after resolve for this subDomain. No other
            // urlBuilder call may come in between.
            String domainName = urlBuilder.domain;
            final String title = urlBuilder.title;
            String subDomainPart;
            final int length;
            // split the domain into the subdomain part and the last name
            if ((length = domainName.length()) > 0) {
                final int p0;
                if ((p0 = domainName.lastIndexOf('.', length - 2)) != -1) {
                    subDomainPart = domainName.substring(0, p0 + 1);
                    domainName = domainName.substring(p0 + 1);
                } else {
                    subDomainPart = "";
                }
            } else {
                subDomainPart = "";
                domainName = "";
            }
            // build the two keys
            final StringBuilder groupKey = new StringBuilder(20),
                    rowKey = new StringBuilder(20);
            // Grouped: one group per last label, with rows keyed by subdomain part. Ungrouped:
            // rows keyed by the full name, so they sort by domain.
            if (groupResults) {
                groupKey.append(domainName).append(urlBuilder.groupSuffix);
                rowKey.append(subDomainPart).append(urlBuilder.keySuffix);
            } else {
                groupKey.append(urlBuilder.groupSuffix);
                rowKey.append(domainName).append(subDomainPart).append(urlBuilder.keySuffix);
            }
            if (urlBuilder.hasScheme != 0) {
                // The scheme is part of the row key, so the same host under two schemes gets two
                // rows. Otherwise an equal key overwrites the earlier row.
                rowKey.append(urlBuilder.scheme);
                subDomainPart = new StringBuilder(20)
                        .append(urlBuilder.scheme).append("://")
                        .append(subDomainPart).toString();
            }
            // get the subname map and add the domain
            Map p;
            if ((p = (Map) groupRows.get(groupKey.toString())) == null) {
                p = new TreeMap();
                groupRows.put(groupKey.toString(), p);
            }
            p.put(rowKey.toString(), new String[]{
                    // 0: url (without directory page)
                    url,
                    // 1: subdirectory name
                    subDomain,
                    // 2: subdomain part (with scheme)
                    subDomainPart,
                    // 3: domain name
                    domainName,
                    // 4: title for display
                    title,
                    // 5: extended flag
                    (groupResults ? "" : null)});
        }
        // convert the rows (key=>subdomains) into an array
        final String[][][] rowList = new String[groupRows.size()][][];
        // Groups follow group-key order and rows follow row-key order, both from the TreeMaps.
        int group = 0;
        for (final Iterator i = groupRows.values().iterator(); i.hasNext(); ) {
            final Map m = (Map) i.next();
            final String[][] rows = new String[m.size()][];
            int row = 0;
            for (final Iterator z = m.values().iterator(); z.hasNext(); ) {
                rows[row++] = (String[]) z.next();
            }
            rowList[group++] = rows;
        }

        return rowList;
    }

    /**
     * Writes the subdomainHit groups as colored table rows.
     *
     * @param dn          the domain name of the rows.
     * @param groupedRows the alphabetically grouped domain rows with resolved links
     * @return the number of printed domains.
     */
    private int writeGroupRows(final String dn, final String[][][] groupedRows) {

        out.append("<table cellpadding='0' cellspacing='0'>\n");

        int count = 0;
        // Extended layout needs more than 10 groups with grouped rows. The length check runs
        // first, so groupedRows[0] exists.
        final boolean extended = groupedRows.length > 10
                && groupedRows[0][0][5] != null;
        // tr starts as 'g', so the first group gets no class and later groups alternate with class
        // 'g'.
        int tr = 'g';
        for (int g = 0; g < groupedRows.length; g++) {
            final String[][] pairs = groupedRows[g];
            tr = tr == 'w' ? 'g' : 'w';
            final boolean showIcons = config.dirIcons;
            count += pairs.length;
            for (int p = 0; p < pairs.length; p++) {
                final String[] pair = pairs[p];
                final String url = escapeHtml(pair[0]);
                final String subDomainPart = escapeHtml(pair[2]);
                final String domainName = escapeHtml(pair[3]);
                final String title = pair[4];
                out.append("<tr");
                if (tr == 'g') {
                    out.append(" class='").append((char) tr).append('\'');
                }
                out.append("><th><a href='").append(url).append('/').
                        append(config.homePath).append("'>ls</a><a href='")
                        .append(url).append(baseUrl).append("'><img src='");
                if (showIcons) {
                    out.append(url).append('/').append(config.homePath)
                            .append("?dir");
                } else {
                    out.append("http://static.example/14.png");
                }
                out.append("' width='16' height='16' /></a></th><td class='sub'><a href='")
                        .append(url).append("'>").append(subDomainPart);
                // if extended, add key to domain, otherwise to subname
                if (extended) {
                    out.append("</a></td><td class='dt'><a href='").
                            append(url).append("'>").append(domainName).append("<b>").append(escapeHtml(dn));
                } else {
                    out.append(domainName).append("</a></td><td class='dt'><a href='").
                            append(url).append("'>").append(escapeHtml(dn)).append("<b>");
                }
                out.append(title).append("</b></a></td></tr>\n");
            }
        }
        out.append("</table>");
        return count;
    }


    /**
     * Lists all domains with their subdirectories in alphabetical order.
     * <p/>
     * This method searches in all roots for sub-directories
     * corresponding to the given <var>pattern</var>.
     * </p>
     *
     * @param pattern the value to search in directories, may be null for all sub-directories.
     * @return sorted Set for each domain with all matching sub-directories
     */
    private Map listDomains(final DomainPattern pattern) {

        final Map domainNames = new TreeMap();
        File rootFile, curDomainDir;
        SortedSet subdomains;
        String[] curDomainNames, curSL;
        String curDomainName, curSubName;

        // iterate over the roots
        for (int rl = paths.roots.length; rl-- > 0; ) {
            if ((rootFile = paths.roots[rl]).isDirectory()) {
                for (int cdl = (curDomainNames = rootFile.list()).length; cdl-- > 0; ) {
                    curDomainName = curDomainNames[cdl];
                    // skip names not matching the pattern and files
                    if (pattern != null && !pattern.matchesName(curDomainName)
                            || !(curDomainDir = new File(rootFile, curDomainName)).isDirectory()) {
                        continue;
                    }
                    // get the subdomain node
                    if ((subdomains = (SortedSet) domainNames.get(curDomainName)) == null) {
                        // A matching domain is kept even when its set stays empty;
                        // renderDomainPage removes those.
                        subdomains = new TreeSet();
                        domainNames.put(curDomainName, subdomains);
                    }
                    // check all sub-domains for pattern and add them to the set
                    for (int scl = (curSL = curDomainDir.list()).length; scl-- > 0; ) {
                        curSubName = curSL[scl];
                        if (pattern != null && !pattern.matches(curSubName)
                                // do not check domains which are already in the set
                                || subdomains.contains(curSubName)
                                || !new File(curDomainDir, curSubName).isDirectory()) {
                            continue;
                        }
                        subdomains.add(curSubName);
                    }
                }
            }
        }
        return domainNames;
    }


    /**
     * Returns the directory names found under the given
     * parent directory.
     * <p/>
     * This method collects all folder names that are found
     * under the subfolders with the given name.
     * </p>
     *
     * @param dir the folder name to search in.
     * @return the set of found folder names without files.
     */
    private Set listDirectories(final String dir) {

        int dirLength;
        // Case-insensitive ordering: names that differ only in case collapse to one, and the first
        // one seen, from the highest-index root, is kept.
        Set names = new TreeSet(new IgnoreCaseOrder());
        File rootFile;
        String[] dirNames;
        String dirName;
        for (int rootNo = paths.roots.length; rootNo-- > 0; ) {
            if ((rootFile = new File(paths.roots[rootNo], dir)).isDirectory()) {
                for (dirLength = (dirNames = rootFile.list()).length; dirLength-- > 0; ) {
                    if (!names.contains(dirName = dirNames[dirLength]) && new File(rootFile, dirName).isDirectory()) {
                        names.add(dirName);
                    }
                }
            }
        }
        return names;
    }

    /**
     * Returns the only folder name found under the given parent directory.
     * <p/>
     * This method collects the folder names that are found
     * under the subfolders with the given name.
     * </p>
     *
     * @param dir the folder name to search in.
     * @return the single folder name, or null if there is none or more than one.
     */
    public final String findSingleSubdir(final String dir) {

        int dirLength;
        String newSub = null;
        File rootFile;
        String[] dirNames;
        String dirName;
        for (int rootNo = paths.roots.length; rootNo-- > 0; ) {
            if ((rootFile = new File(paths.roots[rootNo], dir)).isDirectory()) {
                for (dirLength = (dirNames = rootFile.list()).length; dirLength-- > 0; ) {
                    if (new File(rootFile, dirName = dirNames[dirLength]).isDirectory()) {
                        if (newSub == null) {
                            newSub = dirName;
                        } else if (!newSub.equals(dirName)) {
                            return null;
                        }
                    }
                }
            }
        }
        return newSub;
    }


    /* Referrenced from: renderDomainPage
     *
     * Writes all domains. If a domain has only one entry,
     * it will be written with its subname. Otherwise only the domain itself
     * will be written as link to the domain listing.
     *
     * @param domainList the sorted domain names with their subdirectories
     * @return the number of printed out links.
     */
    private int writeDomainTable(final Map domainList) {

        out.append("<table cellpadding='0' cellspacing='0'>\n");

        Map.Entry m;
        String domainName;
        SortedSet dl;
        Iterator i;

        for (i = domainList.entrySet().iterator(); i.hasNext(); ) {
            domainName = (String) (m = (Map.Entry) i.next()).getKey();
            dl = (SortedSet) m.getValue();
            out.append("<tr><th>");
            // show subdomain to table cell
            if (dl.size() == 1) {
                final String url = escapeHtml(urlBuilder.resolve(domainName, (String) dl.first()));
                final int scheme = urlBuilder.hasScheme;
                final String schemeName = urlBuilder.scheme;
                String domain = urlBuilder.domain;
                final String title = urlBuilder.title;
                if (scheme != 0) {
                    domain = new StringBuilder(20).append(schemeName)
                            .append("://").append(domain).toString();
                }
                out.append("<a href='").append(url).append('/').append(
                        config.homePath).append("'>ls</a></th>");
                if (domain.isEmpty()) {
                    out.append("<td>");
                } else {
                    out.append("<td class='sub'><a href='").append(url).append("'>")
                            .append(escapeHtml(domain)).append("</a>");
                }
                out.append("</td><td class='dt'><a href='").append(url).append("'>")
                        .append(escapeHtml(domainName)).append("<b>").append(title).append("</b></a></td>");
            }
            // link to the domain listing
            else {
                out.append("</th><td></td><td class='dt'><a href='http://")
                        .append(config.ownHost).append("?domain=").append(escapeHtml(domainName))
                        .append("'>").append(escapeHtml(domainName)).append("</a></td>");
            }
            out.append("</tr>\n");
        }
        out.append("</table>");
        // Returns the number of domains, not of subdirectories.
        return domainList.size();
    }


    /* Referrenced from: renderDomainPage
     *
     * Lists all domains that have a subdirectory matching the pattern.
     *
     * @param pattern Pattern for search in directories
     * @return Set with all Domains with Subdirectory matching the query
     */
    private Set listMatchingDomains(final DomainPattern pattern) {

        final TreeSet list = new TreeSet();
        String curName;
        File curDomainRoot, curDomainDir;
        String[] curDomainNames, curSL;
        for (int rl = paths.roots.length; rl-- > 0; ) {
            if ((curDomainRoot = paths.roots[rl]).isDirectory()) {
                for (int cdl = (curDomainNames = curDomainRoot.list()).length; cdl-- > 0; ) {
                    // if domain not already in list, then check subdirectories
                    if (!list.contains(curName = curDomainNames[cdl]) && (curDomainDir = new File(curDomainRoot, curName)).isDirectory()) {
                        for (int dl = (curSL = curDomainDir.list()).length; dl-- > 0; ) {
                            if ((pattern == null || pattern.matches(curSL[dl]))
                                    && new File(curDomainDir, curSL[dl]).isDirectory()) {
                                list.add(curName);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return list;
    }


    /**
     * Lists all domains, but no sub-domains.
     * <p/>
     * This method returns the directory names of all roots as
     * string set.
     * </p>
     *
     * @return the ordered unique names of all domains.
     */
    public final Set listAllDirectories() {
        final Set names = new TreeSet(new IgnoreCaseOrder());
        File rootFile;
        String[] deepChildList;
        String name;
        for (int rl = paths.roots.length; rl-- > 0; ) {
            if ((rootFile = paths.roots[rl]).isDirectory()) {
                for (int ddl = (deepChildList = rootFile.list()).length; ddl-- > 0; ) {
                    name = deepChildList[ddl];
                    if (rl != 0 && names.contains(name) || !new File(rootFile, name).isDirectory()) {
                        continue;
                    }
                    names.add(name);
                }
            }
        }
        return names;
    }

    /**
     * Lists all domains represented by <var>domainNames</var>.
     * <p/>
     * This method writes all names to the output as link list.
     * </p>
     *
     * @param domainNames the domain names to write.
     * @return the number of written names.
     */
    private int writeLinkList(final Set domainNames) {
        String domainName;
        // The loop update writes the line break, so every link, the last included, is followed by
        // one.
        for (final Iterator dni = domainNames.iterator(); dni.hasNext(); out.append("<br />\n")) {
            out.append("<a href='http://").append(config.ownHost).append("?d=")
                    .append(domainName = escapeHtml(dni.next())).append("'>")
                    .append(domainName).append("</a>");
        }
        return domainNames.size();
    }


    /**
     * Writes the HTML header with the file list form.
     * <p/>
     * This method writes the navigation links, the view options, the search
     * forms, the path links and the letter links.
     * The <var>bulk</var> represents the path to background images and
     * icons, which depends on the use of HTTPS.
     * </p>
     *
     * @param bulk       the URL-prefix for the static sources.
     * @param pattern    the optional filter pattern for the files.
     * @param validRoots the directories that contain the current folder.
     */
    private void writeHeader(final String bulk,
                             final PathPattern pattern,
                             final List validRoots) {

        final StringBuilder name;
        String rootPath;
        StringTokenizer ai;

        out.append("</head><body><table cellpadding='0' cellspacing='0' width='100%'>\n")
                .append("<tr id='n'><td>&nbsp;");
        // add back button
        int icon = 17;
        out.append("<a href='");
        // At the root, the back link leads to the domain listing, with a different icon when the
        // folder has exactly one subdirectory. Elsewhere it leads one level up.
        if (path.atRoot("/")) {
            out.append("http://").append(config.ownHost)
                    .append("?domain=").append(escapeHtml(request.pageRequest.domain));
            if (findSingleSubdir(request.pageRequest.domain) != null) {
                icon = 20;
            }
        } else {
            out.append("../").append(config.homePath);
        }
        name = new StringBuilder(100);
        path.appendTo(name);
        out.append("'><img src='").append(bulk).append(icon).append(".png' alt='cd..' title='cd..' /></a>")
                .append("<a href='./'><img src='").append(bulk).append(
                        isValidDirectory(name.toString()) ? 16 : 21
                ).append(".png' alt='index.html' title='index.html' /></a></td><td width='100%' align='")
                .append(AppSettings.rtl ? "right" : "center").append("' >")
                .append("<form method='get' action='' accept-charset='UTF-8'>");
        // add some html options for extended mode
        if (AppSettings.extended) {
            out.append("<select name='subdir' title='").append(Messages.get(79)).append("'>");
            out.append("<option value='no'");
            if (!config.subdirs) {
                out.append(" selected='selected'");
            }
            out.append(">").append(Messages.get(78)).append("</option>");
            out.append("<option value='yes'");
            if (config.subdirs) {
                out.append(" selected='selected'");
            }
            out.append(">").append(Messages.get(77)).append("</option>");
            out.append("</select>");
            boolean selectedHit = false;
            final int pageSize = config.pageSize;
            out.append("<select name='hit' title='").append(Messages.get(76)).append("'>");
            final int[] hits = new int[]{500, 200, 100, 50, 25, 10};
            // Options come out in ascending order, 10 first. A page size not in the list is added
            // as an extra selected option.
            for (int i = hits.length; i-- > 0; ) {
                out.append("<option value='").append(hits[i]).append('\'');
                if (pageSize == hits[i]) {
                    selectedHit = true;
                    out.append(" selected='selected'");
                }
                out.append('>').append(hits[i]).append("</option>");
            }
            if (!selectedHit) {
                out.append("<option value='").append(pageSize).append("' selected='selected'>").append(pageSize).append("</option>");
            }
            out.append("</select>");
            final String[] viewTitles = {Messages.get(69), Messages.get(70), Messages.get(71), Messages.get(72)};
            out.append("<select name='view' title='").append(Messages.get(73)).append("'>");
            // Options are written from index 3 down to 0; titles and keys share the same index.
            for (int i = Options.viewKeys.length; i-- > 0; ) {
                out.append("<option value='").append(Options.viewKeys[i]).append('\'');
                if (i == config.viewIndex) {
                    out.append(" selected='selected'");
                }
                out.append('>').append(viewTitles[i]).append("</option>");
            }
            out.append("</select>");
        }

        final String[] titles = {Messages.get(64), Messages.get(62), Messages.get(67), Messages.get(63)};
        out.append("<select name='sort' title='").append(Messages.get(68)).append(AppSettings.rtl ? "' onchange='s(this)'>" : "'>");
        for (int i = Options.sortKeys.length; i-- > 0; ) {
            out.append("<option value='").append(Options.sortKeys[i]).append('\'');
            if (i == config.sortIndex) {
                out.append(" selected='selected'");
            }
            out.append('>').append(titles[i]).append("</option>");
        }
        out.append("</select><input type='submit' value='").append(Messages.get(61)).append("' title='").append(Messages.get(60)).append("' /></form>");
        if (AppSettings.rtl) {  // hide the submit button, the select submits on change
            // The script hides the first input element of the page, which has to stay this submit
            // button; the onchange handler on the sort select submits instead.
            out.append("<script language='javascript' type='text/javascript'><!--\ndocument.getElementsByTagName('input')[0].style.display='none'; function s(sort){sort.parentNode.submit();}\n// --></script>");
        }
        // add link to the site overviews
        out.append("</td>");
        if (AppSettings.extended) {
            out.append("<td>");
            writeHistoryLinks(bulk, Views.sideView, "directoryDescription");
            out.append("</td>");
        }
        out.append("</tr>\n</table>")
                .append("<table cellpadding='0' cellspacing='0' width='100%'>\n");
        if (AppSettings.showArchives) {
            // add search boxes for the archives
            writeArchiveSelect(bulk, validRoots, request.pageRequest.domain);
        }
        // add search fields
        out.append("<form action='http://").append(config.ownHost)
                .append("' method='get' accept-charset='UTF-8'>")
                .append("<tr id='f'><td>&nbsp;&nbsp;<input type='image' title='").append(
                Messages.get(1083)).append("' src='").append(bulk).append(
                18).append(".png' /></td><td><input name='q' type='text' size='18' value='")
                .append(escapeHtml(String.valueOf(request.pageRequest.domain.charAt(0)))).append("' />");
        // add parent path link
        name.setLength(0);
        path.appendParentTo(name);
        out.append("</td><td colspan='2' width='100%'>&nbsp;&nbsp;<a href='").append(escapeHtml(name))
                .append("'>").append(escapeHtml(name)).append("</a></td>")
                .append("</tr></form>");
        out.append("<form action='").append(config.homePath).append(
                "' method='get' accept-charset='UTF-8'>")
                .append("<tr id='d'><td>&nbsp;&nbsp;<input type='image' title='").append(
                Messages.get(1082)).append("' src='").append(bulk).append(48).append(".png' /></td><td><input name='q' type='text' size='18'");
        // add the pattern to the search input field
        if (pattern != null) {
            out.append(" value='").append(StringEscaper.escape(pattern.toString(), '\'', "%27")).append('\'');
        }
        out.append(" /></td><td colspan='2'>&nbsp;&nbsp;/");
        // add path-links to the Page
        final String subDir = path.subdir();
        final StringBuilder pathlevel = new StringBuilder("/");
        for (ai = new StringTokenizer(subDir, "/"); ai.hasMoreTokens(); ) {
            rootPath = ai.nextToken();
            // Each token extends the link path, so "a/b" gives links to "/a/" and "/a/b/".
            pathlevel.append(rootPath).append('/');
            out.append("<a href='").append(escapeHtml(pathlevel)).append("'>").append(escapeHtml(rootPath)).append("</a>/");
        }
        // add index letter-links
        out.append("&nbsp;&nbsp;").append(letterLinks).append("</td></tr></form></table>");
    }


    /**
     * Writes the history link and three status icons. title is used bare as link text and then,
     * with ": " added, as the prefix of each icon title, giving title + ": Online".
     */
    private void writeHistoryLinks(String bulk, final String[] view, final String roleDescription) {

        final StringBuilder title = new StringBuilder(500)
                .append(Messages.get(404));
        out.append("<a href='");
        config.appendPath(out, view, roleDescription);
        out.append("'>").append(title).append("</a>: ");
        title.append(": ");
        out.append("<a href='http://").append(host).append("/history/online'><img src='").append(bulk).append(53)
                .append(".png' alt='Online' title='").append(title).append("Online' /></a> ")
                .append("<a href='http://").append(host).append("/history/offline'><img src='").append(bulk).append(54)
                .append(".png' alt='Offline' title='").append(title).append("Offline' /></a> ")
                .append("<a href='http://").append(host).append("/history/fileNotFound'><img src='").append(bulk).append(55)
                .append(".png' alt='Message' title='").append(title).append("File Not Found' /></a> ");
    }


    /**
     * Writes HTML select boxes to search in the archives.
     * <p/>
     * This method adds:
     * <ul>
     * <li>a search text field,</li>
     * <li>a select to restrict the search to the url or the site, if <var>host</var> is given,</li>
     * <li>a select of the archives, split into those in <var>validRoots</var> and all others.</li>
     * </ul>
     * </p>
     *
     * @param bulk       the URL-prefix for the static sources.
     * @param validRoots the roots that contain the current folder, or null for all roots.
     * @param host       the site name for the site search, or null.
     */
    private void writeArchiveSelect(final String bulk, List validRoots, final CharSequence host) {

        out.append("<form action='http://");
        config.appendHost(out);
        out.append("/search/' method='get' accept-charset='UTF-8'>")
                .append("<tr id='s'><td>&nbsp;&nbsp;<input type='image' title='").append(
                Messages.get(1081)).append("' src='").append(bulk).append(
                19).append(".png' /></td><td><input name='q' type='text' size='18' /></td><td>");
        // Without archives the cell shows the first root instead of a select.
        if (config.archives.isEmpty()) {
            out.append("</td><td width='100%' align='left'>&nbsp;&nbsp;").append(config.config.roots[0]);
        } else {
            final int docLength;
            // Without validRoots, every configured root counts as holding the folder. A new list
            // is built, so the roots array stays untouched.
            if (validRoots == null) {
                final File[] docRoots = config.config.roots;
                docLength = docRoots.length;
                validRoots = new ArrayList(docLength);
                for (int i = 0; i < docLength; i++) {
                    validRoots.add(docRoots[i]);
                }
            } else {
                docLength = validRoots.size();
            }
            // collect the archives that are not in validRoots
            final List notActivArchive = new ArrayList(config.archives.size());
            for (final Iterator ai = config.archives.entrySet().iterator(); ai.hasNext(); ) {
                final Map.Entry archive = (Map.Entry) ai.next();
                boolean activ = false;
                for (int i = docLength; i-- > 0; ) {
                    if (((File) validRoots.get(i)).equals(archive.getValue())) {
                        activ = true;
                        break;
                    }
                }
                if (!activ) {
                    notActivArchive.add(archive);
                }
            }
            // collect the archives of validRoots and drop roots without archive
            final List activArchives = new ArrayList(validRoots.size());
            Map.Entry kv;
            File archiv;
            boolean found;
            // Walks backwards so that remove(i) does not shift entries not yet visited. validRoots
            // is the caller's list and loses every root without an archive.
            for (int i = validRoots.size(); i-- > 0; ) {
                archiv = (File) validRoots.get(i);
                found = false;
                for (final Iterator dai = config.archives.entrySet().iterator(); dai.hasNext(); ) {
                    if (archiv.equals((kv = (Map.Entry) dai.next()).getValue())) {
                        // activArchives ends up in reverse root order, so the archive of the last
                        // valid root is the preselected option.
                        activArchives.add(kv);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    validRoots.remove(i);
                }
            }
            if (host != null) {
                out.append("<select name='q2' size='1'>");
                // The url option is offered only below the root.
                if (!path.atRoot("/")) {
                    final StringBuilder url = new StringBuilder(100);
                    path.appendTo(url);
                    out.append("<option value='url:").append(escapeHtml(url)).append("'>")
                            .append(Messages.get(1078)).append("</option>");
                }
                out.append("<option value='site:").append(escapeHtml(host)).append("'>")
                        .append(Messages.get(1079)).append("</option>")
                        .append("<option value=''>").append(Messages.get(1080))
                        .append("</option></select>");
            } else {
                out.append(' ');
            }
            // write select with all archives
            out.append("</td>")
                    .append("<td width='100%'><select name='archiv' size='1' style='width:100%;'>");
            if (!activArchives.isEmpty()) {
                out.append("<optgroup label='").append(Messages.get(1077)).append("'>");
                // first option with selected
                kv = (Map.Entry) activArchives.get(0);
                out.append("<option selected='selected' value='").append(kv.getKey())
                        .append("'>").append(kv.getValue()).append("</option>");
                // write others
                for (int i = 1; i < activArchives.size(); i++) {
                    kv = (Map.Entry) activArchives.get(i);
                    out.append("<option value='").append(kv.getKey())
                            .append("'>").append(kv.getValue()).append("</option>");
                }
                out.append("</optgroup>");
            }
            if (!notActivArchive.isEmpty()) {
                out.append("<optgroup id='noActiv' label='")
                        .append(Messages.get(1075)).append("'>");
                for (int i = 0; i < notActivArchive.size(); i++) {
                    kv = (Map.Entry) notActivArchive.get(i);
                    out.append("<option value='").append(kv.getKey())
                            .append("'>").append(kv.getValue()).append("</option>");
                }
                out.append("</optgroup>");
            }
            out.append("</select>");
        }
        out.append("</td></tr></form>");
    }


    /**
     * Checks if a directory is available from the roots.
     *
     * @param dir the directory to search below the roots.
     * @return <code>true</code> if a corresponding 'valid directory' was found.
     */
    private boolean isValidDirectory(final String dir) {

        try {
            // Any exception while loading counts as not valid.
            final RequestContext context = new RequestContext(new HostInfo(dir), paths.roots, null, null, 0, null);
            context.resolve(); context.mapToFile(); context.locate();
            return context.isFile;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Encodes the HTML special characters of the given value for use in text and attributes.
     */
    static String escapeHtml(final Object value) {
        // Takes any object through String.valueOf, so null becomes "null". Escapes the five
        // characters that matter in text and in quoted attributes.
        final String s = String.valueOf(value);
        final StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            switch (c) {
                case '<':
                    b.append("&lt;");
                    break;
                case '>':
                    b.append("&gt;");
                    break;
                case '&':
                    b.append("&amp;");
                    break;
                case '\'':
                    b.append("&#39;");
                    break;
                case '"':
                    b.append("&quot;");
                    break;
                default:
                    b.append(c);
                    break;
            }
        }
        return b.toString();
    }

    /**
     * Decodes %XX escapes in the name, skipping encoded line feeds and carriage returns.
     */
    private static String urlDecode(String s) {
        if (s.indexOf('%', 0) == -1) {
            return s;
        }
        final int l = s.length();
        StringBuilder b = new StringBuilder(l);
        int i = 0;
        int j = 0;
        // j + 3 <= l requires two characters after the '%'. A trailing "%4" or "%" is therefore
        // copied unchanged.
        while ((j = s.indexOf('%', j)) != -1 && j + 3 <= l) {
            j++;
            char c;
            int high;
            if ((c = s.charAt(j)) <= '9' && c >= '0') {
                high = c - '0';
            } else if (c >= 'a' && c <= 'f') {
                // 'a' is 97, so 97 − 87 gives 10. Likewise 'A' − 55 gives 10 further down.
                high = c - 87;
            } else {
                if (c < 'A' || c > 'F') {
                    // A character that is not a hex digit drops this escape, and the scan resumes
                    // from that character. "%%41" decodes to "%A".
                    continue;
                }
                high = c - 55;
            }
            int x = high << 4;
            j++;
            if ((c = s.charAt(j)) <= '9' && c >= '0') {
                x += c - '0';
            } else if (c >= 'a' && c <= 'f') {
                x += c - 87;
            } else {
                if (c < 'A' || c > 'F') {
                    continue;
                }
                x += c - 55;
            }
            // An encoded LF or CR is not decoded. i does not move, so the three characters, e.g.
            // "%0a", are copied into the result unchanged.
            if (x != 0x0a && x != 0x0d) {
                // Copies the text since the last decoded escape, then the decoded char. j − 2 is
                // the index of the '%', so "a%20b" gives "a" + ' ' and later "b", that is "a b".
                b.append(s.substring(i, j - 2)).append((char) x);
                j++;
                i = j;
                continue;
            }
            j++;
        }
        // i only moves after a decoded escape, so i == 0 means nothing was decoded and the input
        // is returned as it was.
        if (i != 0) {
            return b.append(s.substring(i)).toString();
        }
        return s;
    }

    /**
     * Values of config.sortIndex. Index 3 falls through to the path comparator.
     */
    private static final int SORT_SIZE = 1, SORT_RANK = 0, SORT_NAME = 2;
    private Comparator pathComparator = new PathOrder(this);
    private Comparator sizeComparator = new SizeOrder(this);
    private Comparator defaultComparator = new DefaultOrder(this);
    Comparator nameComparator = new NameOrder();
}
