package unnamed;

/** Program-wide switches and names, with the defaults under which every page is reachable. */
public final class AppSettings {
    static String appName = "Caching Proxy";
    static String version = "1.0";
    static String langCode = "en";
    static int edition;
    static int flags;

    static boolean extended = true;
    static boolean indexEnabled = true;
    static boolean markEnabled = true;
    static boolean historyEnabled = true;
    static boolean pointerDisabled;
    static boolean readOnly;
    static boolean searchDisabled;
    static boolean surfSetsEnabled = true;
    static boolean showArchives = true;
    static boolean privateMode;
    static boolean rtl;
    static final Preferences preferences = new Preferences();

    private AppSettings() {
    }

    /** Whether the numbered switch is on in flags. */
    static boolean isEnabled(int bit) {
        return (flags & bit) != 0;
    }

    /** The user's numbered preferences. */
    static final class Preferences {
        int bits;

        boolean isSet(int bit) {
            return (bits & bit) != 0;
        }
    }
}
