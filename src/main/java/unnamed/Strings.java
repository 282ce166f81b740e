/*
 * Each array holds one page's name per language. Because each array has one entry and
 * Settings.appendPath clamps langIndex to the last entry, that one name serves every language.
 */
package unnamed;

/** Names of the documentation pages that the pages link to, one per language. */
final class Strings {
    static final String[] MAIN = {"main"};
    static final String[] HOME = {"index"};
    static final String[] FILTER = {"filter"};
    static final String[] HISTORY = {"history"};
    static final String[] EDGE_CHROME_OPERA_LAN = {"EdgeChromeOperaLan"};
    static final String[] EDGE_CHROME_OPERA_DIALUP = {"EdgeChromeOperaDialUp"};
    static final String[] IE_WINDOWS_LAN = {"InternetExplorerWindowsLan"};
    static final String[] IE_WINDOWS_DIALUP = {"InternetExplorerWindowsDialUp"};
    static final String[] SAFARI_LAN = {"SafariLan"};
    static final String[] SAFARI_DIALUP = {"SafariDialUp"};

    private Strings() {
    }
}
