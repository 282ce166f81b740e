package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Pages that the user put in place of the built-in ones; null keeps the built-in page. Each is
 * read from config/pages/&lt;name&gt;.html in the data folder, where that file exists.
 */
final class CustomPages {
    static Object hook;
    static String errorPage;
    static String exceptionPage;
    static String notFoundPage;
    static String validator;
    static String search;
    static String history;
    static String mirror;
    static String update;

    private CustomPages() {
    }

    /** Reads the replacement pages of a folder. */
    static void load(File dir) {
        errorPage = read(dir, "errorPage");
        exceptionPage = read(dir, "exceptionPage");
        notFoundPage = read(dir, "notFoundPage");
        validator = read(dir, "validator");
        search = read(dir, "search");
        history = read(dir, "history");
        mirror = read(dir, "mirror");
        update = read(dir, "update");
    }

    private static String read(File dir, String name) {
        File file = new File(dir, name + ".html");
        try {
            return file.isFile() ? Files.readString(file.toPath()) : null;
        } catch (IOException ex) {
            return null;
        }
    }
}
