package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** A whole response body in memory, with the charset its content type names. */
public final class ResponseBody {
    byte[] bytes;
    String charset;
    /** Why the filters could not use the body, or null. */
    String reason;

    ResponseBody(byte[] bytes, HttpResponse response) {
        this.bytes = bytes;
        String type = response == null ? null : response.getHeader("Content-Type");
        charset = type == null ? null : new ContentTypeParser(false, type).param("charset");
    }

    int length() {
        return bytes.length;
    }

    boolean hasCharset() {
        return charset != null;
    }

    /** Replaces the body with text in the body's charset. */
    void setText(String text) {
        bytes = text.getBytes(charset());
    }

    private Charset charset() {
        try {
            return charset == null ? StandardCharsets.ISO_8859_1 : Charset.forName(charset);
        } catch (Exception ex) {
            return StandardCharsets.ISO_8859_1;
        }
    }

    @Override
    public String toString() {
        return new String(bytes, charset());
    }
}
