package unnamed;

import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Serves one client connection: reads requests while the connection stays open and hands each to
 * the local pages or to the proxy, then closes it.
 */
final class ClientThread extends Thread {
    private final RequestHandler handler;

    ClientThread(RequestHandler handler) {
        super("");
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            if (!handler.isAllowedClient()) {
                return;
            }
            do {
                handler.readRequest();
                if ("CONNECT".equals(handler.headers.method)) {
                    tunnel();
                    return;
                }
                if (Settings.instance.isLocalHost(handler.location)) {
                    new ProxyRequestHandler(handler).handleRequest(false);
                } else {
                    handler.process();
                }
            } while (handler.isConnected());
        } catch (Throwable ignored) {
        } finally {
            handler.close();
        }
    }

    /** Answers a CONNECT with 200 and joins the client to the TLS listener, one pump each way. */
    private void tunnel() throws Exception {
        Settings settings = Settings.instance;
        try (Socket secure = new Socket(settings.bindAddress, settings.securePort)) {
            handler.outputStream.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            handler.outputStream.flush();
            StreamPump up = new StreamPump(handler.inputStream, secure.getOutputStream());
            StreamPump down = new StreamPump(secure.getInputStream(), handler.outputStream);
            up.start();
            down.start();
            up.join();
            down.join();
        }
    }
}
