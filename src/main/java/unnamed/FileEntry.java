package unnamed;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One entry of a listed cache folder: a cache file, whose stored response header gives its kind,
 * type and size, or a subfolder.
 * <p/>
 * kind: 0 HTML page, 2 other document (plain text, PDF), 1 any other file. Pages and documents
 * are listed page by page; the other files follow, ordered by type: 1 image, 9 video, 7 audio,
 * 10 style sheet, 5 script, 12 XML or JSON data, 6 font, 2 archive, 11 other text, 3 other
 * application data, 8 stored redirect, 0 unknown.
 * </p>
 */
final class FileEntry {

    private static final NameResolver resolver = new NameResolver();

    final File file;
    /**
     * The folder path below the listed folder, in URL form: "" or "a/b/".
     */
    final String prefix;
    /**
     * The URL-decoded name, for display, the letter index and the filter.
     */
    final String name;
    /**
     * The URL name relative to the entry's folder (see NameResolver.resolve).
     */
    final String urlName;
    final boolean isDirectory;
    /**
     * The body size of a cache file, 0 for a folder.
     */
    final long size;
    final long date;
    /**
     * The content type of a cache file, ready for HTML, or null.
     */
    String description;
    int kind;
    int type;
    /**
     * Sort position, rewritten by the renderer on each sort.
     */
    int rank;

    /**
     * Reads the entry of a file or folder in the listed folder.
     *
     * @throws IOException if the file is no cache entry.
     */
    FileEntry(final File file, final String name) throws IOException {
        this(file, "", name);
    }

    /**
     * Reads the entry of a file or folder below the listed folder.
     *
     * @param prefix the folder path below the listed folder, "" or ending with '/'.
     * @throws IOException if the file is no cache entry.
     */
    FileEntry(final File file, final String prefix, final String name) throws IOException {
        this.file = file;
        this.prefix = prefix;
        this.name = name;
        date = file.lastModified();
        if (isDirectory = file.isDirectory()) {
            urlName = file.getName();
            size = 0;
            kind = 1;
            return;
        }
        if ((urlName = resolver.resolve(file, file.getName())) == null) {
            throw new IOException(file.getPath());
        }
        final HttpResponse response;
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            response = HttpResponse.read(in);
        }
        final long length = response.contentLength();
        size = length >= 0 ? length : file.length();
        final String contentType = response.contentType;
        if (contentType != null) {
            description = DirectoryPageRenderer.escapeHtml(contentType);
        }
        if (!response.hasStatus(200)) {
            kind = 1;
            type = 8;
        } else if ("text/html".equals(contentType) || "application/xhtml+xml".equals(contentType)) {
            kind = 0;
        } else if ("text/plain".equals(contentType) || "application/pdf".equals(contentType)) {
            kind = 2;
        } else {
            kind = 1;
            type = typeOf(contentType);
        }
    }

    /**
     * Returns the type number of a content type (see the class comment).
     */
    private static int typeOf(final String contentType) {
        if (contentType == null) {
            return 0;
        }
        if (contentType.startsWith("image/")) {
            return 1;
        }
        if (contentType.startsWith("video/")) {
            return 9;
        }
        if (contentType.startsWith("audio/")) {
            return 7;
        }
        if (contentType.equals("text/css")) {
            return 10;
        }
        if (contentType.contains("script")) {
            return 5;
        }
        if (contentType.contains("xml") || contentType.contains("json")) {
            return 12;
        }
        if (contentType.contains("font")) {
            return 6;
        }
        if (contentType.contains("zip") || contentType.contains("x-tar") || contentType.contains("compress")) {
            return 2;
        }
        if (contentType.startsWith("text/")) {
            return 11;
        }
        if (contentType.startsWith("application/")) {
            return 3;
        }
        return 0;
    }

    /**
     * Returns the link to the entry relative to the listed folder, ready for an HTML attribute.
     * It starts with "./", so that a URL name such as "" or "?q=1" does not name the listing page
     * itself.
     */
    String href() {
        return DirectoryPageRenderer.escapeHtml(new StringBuilder(prefix.length() + urlName.length() + 2)
                .append("./").append(prefix).append(urlName));
    }

    /**
     * Returns the path below the listed folder and the name, ready for HTML.
     */
    @Override
    public String toString() {
        return DirectoryPageRenderer.escapeHtml(prefix + name);
    }
}
