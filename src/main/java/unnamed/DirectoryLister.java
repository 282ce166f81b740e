package unnamed;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The answer for a URL that names a cache folder: a response with status 399, whose body the
 * handler writes as a list of the folder's subfolders and cache entries.
 */
final class DirectoryLister extends BodySource {

    private final File folder;

    /**
     * @param folder the cache folder to list.
     */
    DirectoryLister(final File folder) {
        super(null, null, new HttpResponse(399), null);
        this.folder = folder;
    }

    /**
     * Returns the subfolders and cache entries of the folder, by name; files that are no cache
     * entries are left out.
     */
    FileEntry[] entries() {
        final String[] names = folder.list();
        if (names == null) {
            return new FileEntry[0];
        }
        Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
        final List<FileEntry> entries = new ArrayList<>(names.length);
        for (int i = 0; i < names.length; i++) {
            try {
                entries.add(new FileEntry(new File(folder, names[i]), decode(names[i])));
            } catch (Exception ignored) {
            }
        }
        return entries.toArray(new FileEntry[0]);
    }

    /**
     * Decodes the %XX escapes of a name for display; a name that does not decode stays as it is.
     */
    private static String decode(final String name) {
        try {
            return URLDecoder.decode(name.replace("+", "%2B"), "UTF-8");
        } catch (Exception ex) {
            return name;
        }
    }
}
