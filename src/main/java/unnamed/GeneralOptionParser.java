package unnamed;

import java.util.Map;

/** Applies the general options of a request to the settings. */
public final class GeneralOptionParser {
    /**
     * isOnline: requests may go to the network; isLogBrowser: log the requests; isDisplayProtocol: the main
     * window shows the log.
     */
    static void apply(ParameterMap params, Map changes, Settings settings) {
        settings.setOnline(flag(params, changes, "isOnline", settings.online));
        settings.logging = flag(params, changes, "isLogBrowser", settings.logging);
        settings.displayProtocol = flag(params, changes, "isDisplayProtocol", settings.displayProtocol);
    }

    /** An option's yes or no, noted in changes when given; another value keeps the current one. */
    @SuppressWarnings("unchecked")
    static boolean flag(ParameterMap params, Map changes, String key, boolean current) {
        if (!params.has(key)) {
            return current;
        }
        boolean value = params.getFlag(key, current);
        changes.put(key, new OptionChange(value != current, value ? "yes" : "no"));
        return value;
    }

    /** Whether any of the keys changed. */
    static boolean containsAny(Map changes, String[] keys) {
        for (String key : keys) {
            Object change = changes.get(key);
            if (change instanceof OptionChange && ((OptionChange) change).changed) {
                return true;
            }
        }
        return false;
    }
}
