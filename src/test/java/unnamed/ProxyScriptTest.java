/*
 * Checks how the proxy follows a proxy auto-config script. script wraps a FindProxyForURL body in
 * a temporary file and installs it as Settings.instance.proxyResolver, and upstream runs a small
 * recording proxy on a free port. Requests made through get then show which hosts went upstream
 * and which went straight to the test origin. direct clears the resolver after each test, so later
 * tests connect directly.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The upstream proxy that the proxy script names. */
class ProxyScriptTest extends ProxyTestSupport {
    /**
     * Filled by the upstream's accept thread and read by the test thread, hence the concurrent
     * list.
     */
    private final List<String> upstreamSaw = new CopyOnWriteArrayList<>();

    @AfterEach
    void direct() {
        Settings.instance.proxyResolver = null;
    }

    /** A recording upstream proxy: notes each request line and answers with a short page. */
    private int upstream() throws Exception {
        // Port 0 picks a free port, which is returned once the thread is running.
        ServerSocket server = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            // Records one request line per connection and answers with a fixed body whose
            // Content-Length of 8 matches the word upstream.
            while (true) {
                try (Socket socket = server.accept()) {
                    String line = new LineReader(socket.getInputStream()).readLine();
                    upstreamSaw.add(line);
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 8\r\n\r\nupstream"
                        .getBytes(StandardCharsets.ISO_8859_1));
                } catch (Exception ex) {
                    // Any failure ends the loop and the thread.
                    return;
                }
            }
        });
        // Daemon, so the endless accept loop does not keep the JVM running after the tests.
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    private static void script(String body) throws Exception {
        File file = File.createTempFile("proxy", ".pac");
        // Wraps the given statements in FindProxyForURL(url, host), so each test writes only the
        // function body.
        Files.writeString(file.toPath(), "function FindProxyForURL(url, host) {\n" + body + "\n}");
        Settings.instance.proxyResolver = ProxyResolver.load(file);
    }

    @Test
    void scriptChoosesUpstreamForOneHostAndDirectForOthers() throws Exception {
        int port = upstream();
        page("/direct.txt", ex -> send(ex, 200, "text/plain", "direct"));
        // Only far.example goes upstream. The upstream saw the absolute-form request line, the
        // origin request went direct, and proxyFor reports the upstream's host and port.
        script("if (host == 'far.example') return 'PROXY 127.0.0.1:" + port + "'; return 'DIRECT';");
        assertEquals("upstream", body(get("http://far.example/page.txt")));
        assertEquals(List.of("GET http://far.example/page.txt HTTP/1.1"), upstreamSaw);
        assertEquals("direct", body(get(origin() + "/direct.txt")));
        assertEquals(1, upstreamSaw.size());
        assertEquals("127.0.0.1:" + port, ProxyBase.proxyFor(new HostInfo("http://far.example/")).toString());
    }

    @Test
    void failingOrSocksScriptConnectsDirectly() throws Exception {
        page("/fallback.txt", ex -> send(ex, 200, "text/plain", "origin"));
        // A script that throws and one that answers SOCKS both connect directly. Distinct query
        // strings keep the two requests apart, and both must reach the origin.
        script("throw 'broken';");
        assertEquals("origin", body(get(origin() + "/fallback.txt?1")));
        script("return 'SOCKS 127.0.0.1:1';");
        assertEquals("origin", body(get(origin() + "/fallback.txt?2")));
        assertEquals(2, hits("/fallback.txt?1") + hits("/fallback.txt?2"));
    }

    @Test
    void proxyWithoutPortUsesTheTargetPort() throws Exception {
        int port = upstream();
        // PROXY without a port uses the target URL's port, which here is the upstream's own port,
        // so the request still reaches it.
        script("return host == 'near.example' ? 'PROXY 127.0.0.1' : 'DIRECT';");
        assertEquals("upstream", body(get("http://near.example:" + port + "/x")));
        assertEquals(List.of("GET http://near.example:" + port + "/x HTTP/1.1"), upstreamSaw);
    }
}
