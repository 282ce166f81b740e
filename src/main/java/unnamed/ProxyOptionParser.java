package unnamed;

import java.util.Map;

/** Applies the options of the active profile in a request. */
public final class ProxyOptionParser {
    /** The profile's one option, surfSet, is applied by the caller; online is a general option. */
    static void apply(ParameterMap params, Map changes, ProxySettings settings) {
    }
}
