package unnamed;

import javax.net.ssl.SSLSocketFactory;

/** Holds the TLS socket factory the proxy uses for its own connections to https origins. */
final class TlsSupport {
    /** Set by SecureProxyServer once its TLS context is ready. */
    static SSLSocketFactory socketFactory;
}
