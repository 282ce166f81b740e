/*
 * Keeps one open input stream at a time: each read or openFile first closes the previous one. It
 * then loads the status and header into response and leaves the stream at the start of the body.
 * The caller takes the body either as a ResponseBody or by copying the rest of the stream with
 * writeTo, and both close the stream when they are done.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/** Reads a stored response, from a cache file or from a server's answer: header, then body. */
public final class ProbeRequest {
    HttpResponse response;
    private InputStream in;

    /**
     * The file holds a stored response, header first, not the bare page.
     */
    HttpResponse read(File file, String connection) throws IOException {
        return read(new BufferedInputStream(new FileInputStream(file)), connection);
    }

    /** Opens a plain file (not a stored response) as a 200 answer typed by its extension. */
    HttpResponse openFile(File file, String connection) throws IOException {
        close();
        in = new BufferedInputStream(new FileInputStream(file));
        response = new HttpResponse(200);
        String type = URLConnection.guessContentTypeFromName(file.getName());
        if (type != null) {
            response.setContentType(type, null);
        }
        response.setLength((int) file.length());
        response.setConnection(connection);
        return response;
    }

    HttpResponse read(InputStream stream, String connection) throws IOException {
        close();
        in = stream;
        response = HttpResponse.read(in);
        // A null connection keeps the Connection value that the stored header carries.
        if (connection != null) {
            response.setConnection(connection);
        }
        return response;
    }

    ResponseBody body() throws IOException {
        ResponseBody body = new ResponseBody(BodySource.readBody(in, response), response);
        // The stream is closed once the body is read, so body or writeTo need a new read first.
        close();
        return body;
    }

    void writeTo(OutputStream out) throws IOException {
        try {
            in.transferTo(out);
            out.flush();
        } finally {
            close();
        }
    }

    void close() {
        // Setting in to null makes a second close do nothing; errors from closing are ignored.
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
            in = null;
        }
    }
}
