package unnamed;

import java.net.URLConnection;

/** Describes the resource behind a URL on the error pages. */
public final class ResourceDescriber {
    ResourceDescriber(ProxySettings settings) {
    }

    void appendLink(HostInfo url, StringBuilder sb) {
        sb.append(url.getPage());
    }

    void appendDetail(HostInfo url, StringBuilder sb) {
        sb.append(url.getDetail());
    }

    /** The content type that the file name suggests, or null. */
    String describe(HostInfo url) {
        String page = url.getPage();
        return page == null ? null : URLConnection.guessContentTypeFromName(page);
    }
}
