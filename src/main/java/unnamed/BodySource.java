package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * The body of a server's answer. Read once, whole; a complete body is stored in the cache file
 * together with the response header, through a temporary file, so a failed transfer leaves
 * nothing behind.
 */
public class BodySource {
    HttpResponse response;
    private InputStream in;
    private Socket socket;
    private File target;
    private byte[] data;
    private byte[] encoded;

    BodySource(Socket socket, InputStream in, HttpResponse response, File target) {
        this.socket = socket;
        this.in = in;
        this.response = response;
        this.target = target;
    }

    /** Reads a body as the header delimits it: chunked, by Content-Length, or to the end. */
    static byte[] readBody(InputStream in, HttpResponse response) throws IOException {
        if (response.hasHeaderValue("Transfer-Encoding", "chunked")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            LineReader reader = new LineReader(in);
            String line;
            while ((line = reader.readLine()) != null) {
                int size = Integer.parseInt(line.split(";")[0].trim(), 16);
                if (size == 0) {
                    while (reader.readLine() != null) {
                        // trailer lines
                    }
                    break;
                }
                out.write(in.readNBytes(size));
                reader.readLine();
            }
            return out.toByteArray();
        }
        int length = response.contentLength();
        byte[] data = length >= 0 ? in.readNBytes(length) : in.readAllBytes();
        if (data.length < length) {
            throw new EOFException(data.length + " of " + length + " bytes");
        }
        return data;
    }

    /** Reads the whole body, stores it and gives the response a Content-Length. */
    void prepare() throws IOException {
        if (data != null) {
            return;
        }
        data = response.hasStatus(304) || response.hasStatus(204) ? new byte[0] : readBody(in, response);
        response.removeHeader("Transfer-Encoding");
        response.setLength(data.length);
        store();
    }

    /**
     * Gzips the body for the client, once; when the options ask for chunked output the answer then
     * goes in chunks instead of with a length.
     */
    void prepareEncoded(String encoding) throws IOException {
        if (encoded == null) {
            encoded = gzipBody(encoding).bytes;
            PageSource config = Settings.instance.config;
            if (config.timeoutSeconds == 0 && config.chunkedOutput) {
                response.removeHeader("Content-Length");
                response.setHeader("Transfer-Encoding", "chunked");
            }
        }
    }

    ResponseBody body() throws IOException {
        prepare();
        return new ResponseBody(data, response);
    }

    /** The body gzip-compressed, for a client that takes that encoding. */
    ResponseBody gzipBody(String encoding) throws IOException {
        if (response.getHeader("Content-Encoding") != null) {
            return body(); // the server's answer is encoded already
        }
        prepare();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(data);
        }
        response.setHeader("Content-Encoding", "gzip");
        ResponseBody body = new ResponseBody(out.toByteArray(), response);
        response.setLength(body.length());
        return body;
    }

    void writeTo(OutputStream out) throws IOException {
        prepare();
        out.write(data);
        out.flush();
    }

    /** Writes the body as prepareEncoded made it, as one chunk when chunked. */
    void writeTo(OutputStream out, String encoding, boolean chunked) throws IOException {
        prepareEncoded(encoding);
        if (chunked) {
            out.write((Integer.toHexString(encoded.length) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        out.write(encoded);
        if (chunked) {
            out.write("\r\n0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        out.flush();
    }

    private void store() {
        if (target == null || !(response.hasStatus(200) || response.hasStatus(301) || response.hasStatus(302))) {
            return;
        }
        File temp = new File(target.getPath() + ".part");
        try {
            target.getParentFile().mkdirs();
            HttpResponse stored = HttpResponse.read(new java.io.ByteArrayInputStream(response.toBytes()));
            stored.removeHeader("Connection");
            stored.removeHeader("Keep-Alive");
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(stored.toBytes());
                out.write(data);
            }
            if (!temp.renameTo(target)) {
                throw new IOException(target.getPath());
            }
        } catch (IOException ex) {
            temp.delete();
        }
    }

    /** Ends the transfer; a body not read whole is not stored. */
    void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        socket = null;
    }
}
