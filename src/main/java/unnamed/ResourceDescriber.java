package unnamed;

/** Describes the resource behind a URL on the error pages. */
public final class ResourceDescriber {
    ResourceDescriber(ProxySettings settings) {
    }

    void appendLink(HostInfo url, StringBuilder sb) {
        sb.append(url.getPage());
    }

    void appendDetail(HostInfo url, StringBuilder sb) {
    }

    String describe(HostInfo url) {
        return null;
    }
}
