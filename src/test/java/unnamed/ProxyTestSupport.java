/*
 * Shared base for the proxy tests. Its static initializer writes a settings file with two free
 * ports into a temporary data folder and installs the https origin's trust store through
 * TlsTest.trustOrigin. It then calls Main.main with that folder and starts an HttpServer on a
 * loopback port. Tests register origin pages with page, which logs each request into SEEN before
 * the page's own handler runs. They drive the proxy with get or request and take answers apart
 * with status and body, while settings rewrites the properties file and reloads the program's live
 * settings. Every member is static, so all subclasses share one program, one origin and one SEEN
 * list.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Starts the program once per test run, on free ports with a temporary data folder, and a local
 * origin server whose pages the tests define. Requests go through a plain socket, as a browser's.
 */
abstract class ProxyTestSupport {
    static final File DATA;
    /**
     * The proxy's plain listener port; the secure port goes only into the settings file, and tests
     * read it back from Settings.instance.securePort.
     */
    static final int PORT;
    static final HttpServer ORIGIN;
    /** Requests the origin received: method, path and headers (lower-case names). */
    static final List<Map<String, String>> SEEN = new CopyOnWriteArrayList<>();

    static {
        try {
            // Set before the program starts, so that any AWT use in it runs without a display.
            System.setProperty("java.awt.headless", "true");
            DATA = Files.createTempDirectory("proxydata").toFile();
            PORT = freePort();
            // Files.writeString does not create parent folders, so config must exist first.
            new File(DATA, "config").mkdirs();
            Files.writeString(new File(DATA, "config/settings.properties").toPath(),
                "port=" + PORT + "\nsecurePort=" + freePort() + "\n");
            // Must come before Main.main: it sets the javax.net.ssl trust store properties, which
            // the default TLS context reads when it is first built, so that the proxy accepts the
            // https origin's certificate.
            TlsTest.trustOrigin(DATA);
            Main.main(new String[] {DATA.getPath()});
            // Port 0 lets the OS choose; origin() and cached() read the chosen port back through
            // getAddress.
            ORIGIN = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            ORIGIN.start();
        } catch (Exception ex) {
            // The fields are final, so every path out of this block must assign them or throw;
            // throwing here fails the tests at class load instead of running them against a
            // half-started program.
            throw new ExceptionInInitializerError(ex);
        }
    }

    /** Sets keys of the settings file (a null value removes the key) and reads the settings again. */
    static void settings(String... pairs) throws IOException {
        Path file = new File(DATA, "config/settings.properties").toPath();
        Properties keys = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            keys.load(in);
        }
        // Arguments alternate key and value, so settings("blockAll", "true") sets one key and
        // settings("blockAll", null) removes it again; an odd count fails on the last key with
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] == null) {
                keys.remove(pairs[i]);
            } else {
                keys.setProperty(pairs[i], pairs[i + 1]);
            }
        }
        try (Writer out = Files.newBufferedWriter(file)) {
            // Properties.store rewrites the whole file with a date comment line, so comments and
            // key order of the previous file are not kept.
            keys.store(out, null);
        }
        // Reloads the program's shared Settings.instance from DATA, so requests sent after this
        // call see the new keys.
        Settings.instance.load(DATA);
    }

    /**
     * Binding port 0 makes the OS hand out an unused port; the socket is closed again and only the
     * number is returned.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static String origin() {
        return "http://127.0.0.1:" + ORIGIN.getAddress().getPort();
    }

    /** Serves a page on the origin; the handler may answer as it likes. */
    static void page(String path, HttpHandler handler) {
        try {
            // removeContext throws IllegalArgumentException when no context has this path, so
            // ignoring it lets page both add a new path and replace an earlier handler for the
            // same one.
            ORIGIN.removeContext(path);
        } catch (IllegalArgumentException ignored) {
        }
        // HttpServer matches contexts by path prefix, so page("/s9/", …) answers every path below
        // it; the request is logged before the handler runs, so it is counted even when the
        // handler fails.
        ORIGIN.createContext(path, exchange -> {
            Map<String, String> seen = new ConcurrentHashMap<>();
            seen.put("method", exchange.getRequestMethod());
            // getRequestURI keeps the query, so a request for /x?a=1 is stored as "/x?a=1" and is
            // not counted by hits("/x").
            seen.put("path", exchange.getRequestURI().toString());
            // Header names are lower-cased so that lookups do not depend on the case the proxy
            // sent; several values of one header are joined with commas.
            exchange.getRequestHeaders().forEach((k, v) -> seen.put(k.toLowerCase(), String.join(",", v)));
            // ISO-8859-1 maps each byte to one char, so any body survives as text; the stream is
            // consumed here, so the handler always sees an empty request body.
            seen.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            SEEN.add(seen);
            handler.handle(exchange);
        });
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        // For sendResponseHeaders, -1 means no body while 0 would mean chunked, so an empty string
        // yields an answer without any body.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Sends raw request text (CRLF added per line) to the proxy and reads the answer to its end. */
    static String request(int port, String... lines) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // Reads block for at most 15 seconds, so a proxy that never answers fails the test
            // instead of hanging it.
            socket.setSoTimeout(15000);
            OutputStream out = socket.getOutputStream();
            // request(PORT, "GET / HTTP/1.1", "Host: x") sends "GET / HTTP/1.1\r\nHost:
            // x\r\n\r\n"; the final blank line ends the headers, and no body is ever sent.
            out.write((String.join("\r\n", lines) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // Reads until the proxy closes the connection, so an answer left open ends only with
            // the timeout exception.
            return readAll(socket.getInputStream());
        }
    }

    static String get(String url, String... headers) throws IOException {
        String[] lines = new String[headers.length + 2];
        lines[0] = "GET " + url + " HTTP/1.1";
        lines[1] = "Host: " + url.replaceFirst("^[a-z]+://", "").replaceFirst("/.*", "");
        System.arraycopy(headers, 0, lines, 2, headers.length);
        return request(PORT, lines);
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    static String body(String response) {
        // Everything after the first blank line; with no blank line, indexOf gives -1, and the
        // result starts at index 3 of the whole answer.
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    static int status(String response) {
        // In "HTTP/1.1 200 OK", characters 9 to 11 are "200"; a version token of another length
        // breaks this.
        return Integer.parseInt(response.substring(9, 12));
    }

    /** The cache file of a URL on the local origin: root/127.0.0.1/_port/path. */
    static File cached(String path) {
        return new File(Settings.instance.config.roots[0],
            "127.0.0.1/__" + ORIGIN.getAddress().getPort() + path);
    }

    static long hits(String path) {
        // Compares the path, query included, exactly, and counts across every test, as SEEN is
        // never cleared.
        return SEEN.stream().filter(s -> s.get("path").equals(path)).count();
    }
}
