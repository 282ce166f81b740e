package unnamed;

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
}
