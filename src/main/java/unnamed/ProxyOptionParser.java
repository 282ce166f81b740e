package unnamed;

import java.util.Map;

/** Applies the options of the active surf set in a request. */
public final class ProxyOptionParser {
    static void apply(ParameterMap params, Map changes, ProxySettings settings) {
    }
}
