/*
 * Host and port of an upstream proxy; toString renders them as host:port.
 */
package unnamed;

public final class ProxyAddress {
    String host;
    int port;

    public ProxyAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public final String toString() {
        return host + ':' + port;
    }
}
