/*
 * Runs the same accept loop as ProxyServer, but over TLS. The constructor registers the Bouncy
 * Castle provider and builds a TLS context whose only key manager is SelfSignedKeyManager. It also
 * publishes that context's client socket factory in TlsSupport.socketFactory. Clients aren't asked
 * for certificates, and each connection gets a RequestHandler, built with the extra byte argument,
 * on its own ClientThread.
 */
package unnamed;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Security;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class SecureProxyServer extends Thread {
    private ServerSocket serverSocket;

    public SecureProxyServer(String host, int port) {
        super("");
        // Any failure, checked or not, closes the socket and propagates unchanged;
        // rethrowUnchecked lets checked exceptions out of a constructor that declares none.
        try {
            Security.addProvider(new BouncyCastleProvider());
            final SSLContext sslCtxt = SSLContext.getInstance("TLS");
            sslCtxt.init(new KeyManager[] { new SelfSignedKeyManager() }, null, null);
            TlsSupport.socketFactory = sslCtxt.getSocketFactory();
            this.serverSocket = sslCtxt.getServerSocketFactory().createServerSocket(port, 100,
                    InetAddress.getByName(host));
            ((SSLServerSocket) this.serverSocket).setNeedClientAuth(false);
        } catch (Throwable error) {
            this.close();
            throw rethrowUnchecked(error);
        }
    }

    @Override
    public final void run() {
        Socket clientSocket;
        while (true) {
            try {
                clientSocket = this.serverSocket.accept();
                try {
                    final RequestHandler handler = new RequestHandler(clientSocket, (byte) 0);
                    final ClientThread cThread = new ClientThread(handler);
                    try {
                        cThread.start();
                    } catch (Exception ignored) {
                    }
                } catch (Exception ignored) {
                }
            } catch (Exception ex) {
                // Only a server whose field close has nulled ends the process; other accept errors
                // are ignored.
                if (this.serverSocket == null) {
                    System.exit(130);
                }
            }
        }
    }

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

    @Override
    protected final void finalize() {
        this.close();
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is erased at run time, so the original Throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
