package unnamed;

/** Full-text search over the index of the archives. */
public final class SearchEngine {
    String search(ParameterMap params) {
        return HtmlPages.messagePage(637, Views.searchView, null, 382, "/");
    }
}
