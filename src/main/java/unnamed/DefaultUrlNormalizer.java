package unnamed;

/** Normalizes through HostInfo: lower-case scheme and host, no default port, no fragment. */
public final class DefaultUrlNormalizer implements UrlNormalizer {
    @Override
    public String normalize(String url) {
        return new HostInfo(url).toString();
    }
}
