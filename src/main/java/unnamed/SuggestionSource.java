package unnamed;

/** Words of the search index that start with a prefix. */
public final class SuggestionSource {
    static String suggest(String prefix) {
        return "";
    }
}
