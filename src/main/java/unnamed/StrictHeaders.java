package unnamed;

/** Request headers read on the TLS listener, where a request line in origin form means https. */
public final class StrictHeaders extends LenientHeaders {
    @Override
    String defaultScheme() {
        return "https://";
    }
}
