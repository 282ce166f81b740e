package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The header block of a request: its method, its URL and its header lines. A request line in
 * origin form takes its host from the Host header. Method codes: 1 GET, 2 POST, 3 HEAD.
 */
public class LenientHeaders {
    HostInfo location;
    String method = "GET";
    private int methodCode = 1;
    private final List<HeaderField> fields = new ArrayList<>();
    private String connection = "close";
    private byte[] body;
    private boolean truncated;

    LenientHeaders() {
    }

    /** Request headers for a plain request of the given method for url. */
    LenientHeaders(int methodCode, HostInfo url) {
        this.methodCode = methodCode;
        method = methodCode == 3 ? "HEAD" : methodCode == 2 ? "POST" : "GET";
        location = url;
        putHeader("Host", url.hostAndPort());
    }

    /** The scheme a request line in origin form gets. */
    String defaultScheme() {
        return "http://";
    }

    HostInfo parseUri(String requestLine) {
        String[] parts = requestLine.split(" +");
        method = parts[0].toUpperCase();
        methodCode = "GET".equals(method) ? 1 : "POST".equals(method) ? 2 : "HEAD".equals(method) ? 3 : 0;
        HeaderField field = get("Connection");
        connection = field != null && "keep-alive".equals(field.trimmed()) ? "keep-alive" : "close";
        String target = parts.length > 1 ? parts[1] : "/";
        if ("CONNECT".equals(method)) {
            target = "https://" + target + "/";
        } else if (target.startsWith("/")) {
            String host = getValue("Host");
            target = defaultScheme() + (host == null ? "localhost" : host.trim()) + target;
        }
        return location = new HostInfo(target);
    }

    void addLine(String line) {
        int colon = line.indexOf(':');
        if (colon > 0) {
            putHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
    }

    HeaderField get(String name) {
        for (HeaderField field : fields) {
            if (field.name.equalsIgnoreCase(name)) {
                return field;
            }
        }
        return null;
    }

    String getValue(String name) {
        HeaderField field = get(name);
        return field == null ? null : field.value;
    }

    /** Whether the named header lists the value among its comma-separated tokens. */
    boolean hasValue(String name, String value) {
        for (HeaderField field : fields) {
            if (field.name.equalsIgnoreCase(name) && field.value != null) {
                for (String token : field.value.split(",")) {
                    if (token.trim().equalsIgnoreCase(value)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    boolean hasMethod(int code) {
        return methodCode == code;
    }

    void remove(String name) {
        fields.removeIf(field -> field.name.equalsIgnoreCase(name));
    }

    void putHeader(String name, String value) {
        fields.add(new HeaderField(name, value));
    }

    void setValue(String name, String value) {
        HeaderField field = get(name);
        if (field == null) {
            putHeader(name, value);
        } else {
            field.value = value;
        }
    }

    /** Sets the connection mode for the client and the Connection header. */
    void setConnection(String value) {
        connection = value;
        setValue("Connection", value);
    }

    /** Sets the connection mode for the client alone. */
    void setConnectionValue(String value) {
        connection = value;
    }

    String connectionValue() {
        return connection;
    }

    int contentLength() {
        try {
            String value = getValue("Content-Length");
            return value == null ? -1 : Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    void setBody(byte[] data, boolean truncated) {
        body = data;
        this.truncated = truncated;
        if (location != null) {
            location.setForm(new String(data, StandardCharsets.ISO_8859_1));
        }
    }

    boolean isComplete() {
        return !truncated;
    }

    /** Turns the request into the form sent to the origin. */
    void normalize() {
        remove("Proxy-Connection");
        remove("Proxy-Authorization");
        setValue("Host", location.hostAndPort());
        setValue("Connection", "close");
        if (body != null) {
            setValue("Content-Length", Integer.toString(body.length));
        }
    }

    /** The request as sent upstream; absolute names the whole URL, for an upstream proxy. */
    byte[] toBytes(boolean absolute) {
        StringBuilder sb = new StringBuilder(500).append(method).append(' ')
            .append(absolute ? location.toString() : location.requestTarget()).append(" HTTP/1.1\r\n");
        appendDetails(sb);
        byte[] head = sb.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
        if (body == null) {
            return head;
        }
        byte[] all = new byte[head.length + body.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(body, 0, all, head.length, body.length);
        return all;
    }

    void appendDetails(StringBuilder sb) {
        for (HeaderField field : fields) {
            sb.append(field.name).append(": ").append(field.value).append("\r\n");
        }
    }
}
