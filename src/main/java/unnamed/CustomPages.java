package unnamed;

/** Pages that the user put in place of the built-in ones; null keeps the built-in page. */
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
}
