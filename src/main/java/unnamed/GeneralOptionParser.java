package unnamed;

import java.util.Map;

/** Applies the general options of a request to the settings. */
public final class GeneralOptionParser {
    static void apply(ParameterMap params, Map changes, Settings settings) {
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
