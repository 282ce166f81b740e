package unnamed;

/** Brings a URL to one spelling, so that duplicate links share a key. */
public interface UrlNormalizer {
    String normalize(String url);
}
