package unnamed;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Reads a stored response, from a cache file or from a server's answer: header, then body. */
public final class ProbeRequest {
    HttpResponse response;
    private InputStream in;

    HttpResponse send(File file, String connection) throws IOException {
        return send(new BufferedInputStream(new FileInputStream(file)), connection);
    }

    HttpResponse send(InputStream stream, String connection) throws IOException {
        close();
        in = stream;
        response = HttpResponse.read(in);
        if (connection != null) {
            response.setConnection(connection);
        }
        return response;
    }

    ResponseBody body() throws IOException {
        ResponseBody body = new ResponseBody(BodySource.readBody(in, response), response);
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
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
            in = null;
        }
    }
}
