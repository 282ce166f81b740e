package unnamed;

/** Names of the documentation pages of the tools, one per language, and the language folders. */
final class Views {
    static final String[] historyView = {"history"};
    static final String[] mirrorView = {"mirror"};
    static final String[] updateView = {"update"};
    static final String[] searchView = {"search"};
    static final String[] surfSetView = {"surfSet"};
    static final String[] sideView = {"domain"};
    static final String[] langDirs = {"en", "de"};

    private Views() {
    }
}
