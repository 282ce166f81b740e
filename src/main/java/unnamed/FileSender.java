/*
 * Reads the whole file into memory and writes it as one 200 response, marked as UTF-8 plain text
 * with Connection close, then flushes once.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/** Sends a file as a whole HTTP response. */
public final class FileSender {
    private final OutputStream out;
    private final File file;

    FileSender(OutputStream out, File file) {
        this.out = out;
        this.file = file;
    }

    void send() throws IOException {
        byte[] content = Files.readAllBytes(file.toPath());
        HttpResponse response = new HttpResponse(200);
        response.setContentType("text/plain", "UTF-8");
        // The length is the number of bytes read, so it matches the body written, even for
        // multi-byte text.
        response.setLength(content.length);
        response.setConnection("close");
        out.write(response.toBytes());
        out.write(content);
        out.flush();
    }
}
