/*
 * Thread that copies one stream into another in 32 KB chunks, flushing after each write so data is
 * passed on as it arrives. At end of input or on any error it closes both streams and ignores
 * close failures.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

final class StreamPump extends Thread {
    private InputStream input;
    private OutputStream output;

    StreamPump(InputStream in, OutputStream out) {
        super("");
        this.input = in;
        this.output = out;
    }

    @Override
    public final void run() {
        int i;
        byte[] buf = new byte[32768];

        try {
            while ((i = this.input.read(buf, 0, buf.length)) != -1) {
                this.output.write(buf, 0, i);
                this.output.flush();
            }
        } catch (Exception e) {
        } finally {
            try {
                if (this.input != null)
                    this.input.close();
            } catch (Exception e) {
            }
            try {
                if (this.output != null) {
                    this.output.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
