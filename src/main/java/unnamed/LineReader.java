package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the lines of a header block byte by byte, so that the body stays in the stream.
 * readLine returns null at the blank line that ends the block, or at the end of the stream.
 */
public final class LineReader {
    private final InputStream in;

    LineReader(InputStream in) {
        this.in = in;
    }

    String readLine() throws IOException {
        StringBuilder line = new StringBuilder(80);
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.length() == 0 ? null : line.toString();
    }
}
