package unnamed;

import java.io.IOException;
import java.net.Socket;

/** The client handler of the alternative accept loop: sends each write at once (no Nagle delay). */
final class ClientSocket extends RequestHandler {
    ClientSocket(Socket socket) throws IOException {
        super(socket);
        socket.setTcpNoDelay(true);
    }
}
