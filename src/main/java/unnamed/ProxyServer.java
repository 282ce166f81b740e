/*
 * Listens on the given host and port with a backlog of 100 and hands each accepted connection to
 * its own ClientThread. Which handler wraps the socket depends on AppSettings.isEnabled(8),
 * checked once when the thread starts. close releases the socket and nulls the field, so the next
 * failed accept ends the process with status 130. Other accept and handler failures are ignored,
 * and listening goes on.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class ProxyServer extends Thread {
    private ServerSocket serverSocket;

    public ProxyServer(String host, int port) throws IOException {
        super("");
        try {
            this.serverSocket = new ServerSocket(port, 100, InetAddress.getByName(host));
        } catch (Throwable error) {
            this.close();
            throw error;
        }
    }

    @Override
    public final void run() {
        if (AppSettings.isEnabled(8)) {
            Socket clientSocket;
            while (true) {
                try {
                    clientSocket = this.serverSocket.accept();
                    try {
                        final ClientSocket cSocket = new ClientSocket(clientSocket);
                        final ClientThread cThread = new ClientThread(cSocket);
                        try {
                            cThread.start();
                        } catch (Exception ignored) {
                        }
                    } catch (Exception ignored) {
                    }
                } catch (Exception ex) {
                    if (this.serverSocket == null) {
                        System.exit(130);
                    }
                }
            }
        } else {
            Socket clientSocket;
            while (true) {
                try {
                    clientSocket = this.serverSocket.accept();
                    try {
                        final RequestHandler handler = new RequestHandler(clientSocket);
                        final ClientThread clientThread = new ClientThread(handler);
                        try {
                            clientThread.start();
                        } catch (Exception ignored) {
                        }
                    } catch (Exception ignored) {
                    }
                } catch (Exception ex) {
                    if (this.serverSocket == null) {
                        System.exit(130);
                    }
                }
            }
        }
    }

    /**
     * Close errors are swallowed, and once the field is null further calls do nothing.
     */
    public final void close() {
        if (this.serverSocket != null) {
            try {
                this.serverSocket.close();
            } catch (Throwable error) {
            } finally {
                this.serverSocket = null;
            }
        }
    }

    /**
     * Closes the socket when the object is collected without close having been called.
     */
    @Override
    protected final void finalize() {
        this.close();
    }
}
