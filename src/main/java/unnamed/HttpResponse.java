/*
 * Holds a response's status line and headers, either parsed from a stream by read or built from a
 * status code, and writes them back out with toBytes. Headers stay in insertion order. There is at
 * most one field per name, case-insensitively, because every field is added through setHeader,
 * which removes the old one first. The contentType field mirrors the parsed Content-Type and is
 * kept in step by setHeader and removeHeader. isComplete uses Connection, Content-Length and
 * Transfer-Encoding to decide whether the connection can stay open.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The status line and headers of a response, as read from a server or a cache file. */
public final class HttpResponse {
    int statusCode;
    String reason;
    String contentType;
    private final List<HeaderField> fields = new ArrayList<>();

    HttpResponse(int statusCode) {
        this.statusCode = statusCode;
    }

    /** Reads a status line and headers up to the blank line. */
    static HttpResponse read(InputStream in) throws IOException {
        LineReader reader = new LineReader(in);
        String line = reader.readLine();
        // Anything but a status line starting with "HTTP/" is refused before headers are read.
        if (line == null || !line.startsWith("HTTP/")) {
            throw new IOException("No HTTP response: " + line);
        }
        // The limit of 3 keeps a reason with spaces whole: "HTTP/1.1 404 Not Found" gives
        // "HTTP/1.1", "404" and "Not Found".
        String[] parts = line.split(" ", 3);
        HttpResponse response = new HttpResponse(Integer.parseInt(parts[1].trim()));
        response.reason = parts.length > 2 ? parts[2] : null;
        while ((line = reader.readLine()) != null) {
            int colon = line.indexOf(':');
            // Lines without a colon, or starting with one, are skipped; a repeated name keeps only
            // its last value.
            if (colon > 0) {
                response.setHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        return response;
    }

    String getHeader(String name) {
        for (HeaderField field : fields) {
            if (field.name.equalsIgnoreCase(name)) {
                return field.value;
            }
        }
        return null;
    }

    void setHeader(String name, Object value) {
        // Removing first keeps one field per name.
        removeHeader(name);
        fields.add(new HeaderField(name, String.valueOf(value)));
        if ("Content-Type".equalsIgnoreCase(name)) {
            // Caching the parsed type lets startsWithType test it without parsing again.
            contentType = new ContentTypeParser(false, String.valueOf(value)).type;
        }
    }

    void removeHeader(String name) {
        fields.removeIf(field -> field.name.equalsIgnoreCase(name));
        if ("Content-Type".equalsIgnoreCase(name)) {
            contentType = null;
        }
    }

    boolean hasStatus(int status) {
        return statusCode == status;
    }

    boolean hasHeaderValue(String name, String value) {
        String v = getHeader(name);
        // This is a case-insensitive substring test, not a token match.
        return v != null && v.toLowerCase().contains(value.toLowerCase());
    }

    boolean startsWithType(String prefix) {
        return contentType != null && contentType.startsWith(prefix);
    }

    /** The Content-Length, or -1 when the response gives none. */
    int contentLength() {
        try {
            String v = getHeader("Content-Length");
            return v == null ? -1 : Integer.parseInt(v.trim());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    void setLength(int length) {
        setHeader("Content-Length", Integer.toString(length));
    }

    void setConnection(String value) {
        setHeader("Connection", value);
    }

    void setContentType(String type, String charset) {
        setHeader("Content-Type", charset == null ? type : type + "; charset=" + charset);
    }

    String formatDate(long time) {
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    /** Whether the body can be delimited, so that the connection may stay open. */
    boolean isComplete() {
        // With no Connection header and "Content-Length: 0" this gives true; "Connection: close"
        // gives false whatever the length.
        return !hasHeaderValue("Connection", "close")
            && (contentLength() >= 0 || hasHeaderValue("Transfer-Encoding", "chunked"));
    }

    byte[] toBytes() {
        // With no reason, the status code chooses the text, so status 500 is written as "HTTP/1.1
        // 500 Status".
        StringBuilder sb = new StringBuilder(300).append("HTTP/1.1 ").append(statusCode).append(' ')
            .append(reason != null ? reason : statusCode == 200 ? "OK" : statusCode == 302 ? "Found"
                : statusCode == 304 ? "Not Modified" : statusCode == 404 ? "Not Found" : "Status")
            .append("\r\n");
        for (HeaderField field : fields) {
            sb.append(field.name).append(": ").append(field.value).append("\r\n");
        }
        // The final empty line ends the head; ISO-8859-1 writes each char as one byte.
        return sb.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
