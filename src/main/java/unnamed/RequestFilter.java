package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Guards the proxy's restricted local pages: when settings.restrictedLogin ("user:password") is
 * set, only a request with that login (HTTP Basic) gets them; the login is not sent on.
 */
public final class RequestFilter {
    private final RequestHandler handler;

    RequestFilter(RequestHandler handler) {
        this.handler = handler;
    }

    /** True when it answered the request itself: 401, asking for the login. */
    boolean denies(HostInfo location) {
        String login = handler.settings.restrictedLogin;
        if (login == null || login.isEmpty()) {
            return false;
        }
        String given = handler.headers.getValue("Authorization");
        handler.headers.remove("Authorization");
        if (("Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8))).equals(given)) {
            return false;
        }
        HttpResponse response = new HttpResponse(401);
        response.setHeader("WWW-Authenticate", "Basic realm=\"" + location.host + '"');
        response.setConnection(handler.headers.connectionValue());
        response.setLength(0);
        handler.response = response;
        handler.writeResponse();
        return true;
    }
}
