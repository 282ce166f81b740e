package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** CONNECT tunnels, the TLS listener and the local certificate authority. */
class TlsTest extends ProxyTestSupport {
    /** A constant, as trustOrigin runs before this class's static fields are set. */
    private static final String PASS = "test";
    /**
     * Keyed by path without the query; each test uses its own paths, so counts from other tests do
     * not mix in.
     */
    private static final Map<String, Integer> HITS = new ConcurrentHashMap<>();
    private static HttpsServer secureOrigin;
    private static X509Certificate authority;

    /**
     * Before the program starts: makes the https origin's key and certificate and names their
     * key store as the JVM's trust store, so that the proxy trusts the origin.
     */
    static void trustOrigin(File data) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1");
        long now = System.currentTimeMillis();
        // Self-signed: issuer and subject are the same name, valid from 24 hours (86400000 ms)
        // before creation to 24 hours after; host name checks against an IP address look at
        // iPAddress entries of subjectAlternativeName, hence that extension.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
            name, BigInteger.ONE, new Date(now - 86400000L), new Date(now + 86400000L), name, pair.getPublic())
            .addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")))
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        // A KeyStore must be loaded before use; loading null gives an empty store.
        store.load(null, null);
        // One entry holds the key and its certificate, and the same file serves both as the trust
        // store set below and as the key store httpsOrigin loads.
        store.setKeyEntry("origin", pair.getPrivate(), PASS.toCharArray(), new X509Certificate[] {cert});
        File file = new File(data, "origin.p12");
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, PASS.toCharArray());
        }
        // The proxy's JVM is this JVM, so these properties decide which servers the program's
        // default TLS context accepts.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
    }

    /** The local https origin: each path answers its own name and counts its hits. */
    private static synchronized String httpsOrigin() throws Exception {
        // Built once on first use; the method is synchronized so that concurrent callers get the
        // same server.
        if (secureOrigin == null) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(DATA, "origin.p12"))) {
                store.load(in, PASS.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
            keys.init(store, PASS.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            // No client trust managers are needed, as the origin does not ask for client
            // certificates.
            context.init(keys.getKeyManagers(), null, null);
            secureOrigin = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            secureOrigin.setHttpsConfigurator(new HttpsConfigurator(context));
            // The "/" context takes every path and echoes it, so a body of "secure /x.html" proves
            // that /x.html reached the origin.
            secureOrigin.createContext("/", ex -> {
                HITS.merge(ex.getRequestURI().getPath(), 1, Integer::sum);
                send(ex, 200, "text/html", "secure " + ex.getRequestURI().getPath());
            });
            secureOrigin.start();
        }
        // host:port without a scheme, the form that both CONNECT and the Host header use.
        return "127.0.0.1:" + secureOrigin.getAddress().getPort();
    }

    /** A client's TLS context that trusts the authority certificate the proxy serves. */
    private static synchronized SSLContext client() throws Exception {
        if (authority == null) {
            // Asks the proxy's plain port for the certificate file by name, at the root path; the
            // content type is the one browsers treat as a CA certificate to install.
            HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + '/'
                + ProxyRequestHandler.certificateFile().getName()).openConnection();
            assertEquals("application/x-x509-ca-cert", con.getContentType());
            try (InputStream in = con.getInputStream()) {
                // Kept in authority for later calls and for the restart check in
                // servedAuthorityVerifiesHostCertificateForEachName.
                authority = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("ca", authority);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        // A trust store with this one entry only, so a handshake succeeds only when the proxy's
        // authority has signed the chain.
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    /** Opens a TLS connection over the socket, checking the name as a browser does. */
    private static SSLSocket tls(Socket socket, String name) throws Exception {
        // Layers TLS over the already connected socket; autoClose true closes the plain socket
        // along with the TLS one, and name is the host the certificate is checked against.
        SSLSocket tls = (SSLSocket) client().getSocketFactory().createSocket(socket, name, socket.getPort(), true);
        SSLParameters params = tls.getSSLParameters();
        // "HTTPS" endpoint identification makes the handshake fail unless the certificate matches
        // name, as in a browser.
        params.setEndpointIdentificationAlgorithm("HTTPS");
        tls.setSSLParameters(params);
        tls.startHandshake();
        return tls;
    }

    /** A socket to the plain listener after a CONNECT to target has been answered. */
    private static Socket tunnel(String target) throws Exception {
        Socket socket = new Socket("127.0.0.1", PORT);
        socket.setSoTimeout(15000);
        socket.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n")
            .getBytes(StandardCharsets.ISO_8859_1));
        // The proxy must accept the CONNECT with exactly this status line.
        assertEquals("HTTP/1.1 200 Connection established", new LineReader(socket.getInputStream()).readLine());
        // The next line must be the empty one that ends the answer, which LineReader returns as
        // null, so no header follows the status line.
        assertEquals(null, new LineReader(socket.getInputStream()).readLine());
        return socket;
    }

    private static Socket secureListener() throws Exception {
        // Connects straight to the TLS listener, with no CONNECT; the client starts TLS at once.
        Socket socket = new Socket("127.0.0.1", Settings.instance.securePort);
        socket.setSoTimeout(15000);
        return socket;
    }

    /** Sends an origin-form GET over the connection and reads the answer to its end. */
    private static String fetch(Socket tls, String host, String path) throws Exception {
        // The socket is closed after reading, and readAll needs the proxy to close its side or the
        // 15-second timeout to fire.
        try (tls) {
            // An origin-form request names only the path, so the proxy takes the host from the
            // Host header.
            tls.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
            tls.getOutputStream().flush();
            return readAll(tls.getInputStream());
        }
    }

    @Test
    void connectTunnelGetsHttpsPageAndCachesIt() throws Exception {
        String target = httpsOrigin();
        // Two fetches but only one origin hit: the second answer must come from the cache written
        // by the first.
        for (int i = 0; i < 2; ++i) {
            String answer = fetch(tls(tunnel(target), "127.0.0.1"), target, "/tunnel.html");
            assertEquals(200, status(answer));
            assertEquals("secure /tunnel.html", body(answer));
        }
        assertEquals(1, HITS.get("/tunnel.html"));
        // The cache folder for an https origin ends in "_https" after the port.
        assertTrue(new File(Settings.instance.config.roots[0], "127.0.0.1/__"
            + secureOrigin.getAddress().getPort() + "_https/tunnel.html").isFile());
    }

    @Test
    void tlsListenerServesOriginFormRequestsAsHttps() throws Exception {
        String target = httpsOrigin();
        String answer = fetch(tls(secureListener(), "127.0.0.1"), target, "/direct.html");
        assertEquals(200, status(answer));
        assertEquals("secure /direct.html", body(answer));
        assertEquals(1, HITS.get("/direct.html"));
    }

    @Test
    void servedAuthorityVerifiesHostCertificateForEachName() throws Exception {
        client();
        // getBasicConstraints returns -1 for a certificate that is not a CA, so any value of 0 or
        // more marks the authority as a CA.
        assertTrue(authority.getBasicConstraints() >= 0);
        for (String name : new String[] {"shop.example", "127.0.0.1"}) {
            try (SSLSocket tls = tls(secureListener(), name)) {
                X509Certificate host = (X509Certificate) tls.getSession().getPeerCertificates()[0];
                host.verify(authority.getPublicKey());
                assertTrue(host.getSubjectX500Principal().getName().contains("CN=" + name));
            }
        }
        // a restart loads the stored authority instead of making a new one
        SelfSignedKeyManager restarted = new SelfSignedKeyManager();
        // Index 0 of the chain is the host certificate and index 1 the authority, which must equal
        // the one downloaded earlier.
        assertEquals(authority, restarted.getCertificateChain(restarted.chooseEngineServerAlias("RSA", null, null))[1]);
    }

    @Test
    void unreachableConnectTargetGetsErrorPageInTunnel() throws Exception {
        // Nothing listens on a freed port, yet the proxy still completes TLS with the client and
        // answers inside the tunnel with a 404 page.
        String target = "127.0.0.1:" + freePort();
        String answer = fetch(tls(tunnel(target), "127.0.0.1"), target, "/gone.html");
        assertEquals(404, status(answer));
        assertTrue(body(answer).contains("[413]"), answer);
    }

    @Test
    void failedHandshakeToOriginGivesErrorPageAndListenerGoesOn() throws Exception {
        // the TLS listener itself as origin: its certificate is not trusted by the proxy's JVM
        String untrusted = "127.0.0.1:" + Settings.instance.securePort;
        // The handshake to the origin fails because the listener's certificate comes from the
        // proxy's authority, which the trust store set by trustOrigin does not hold.
        String answer = fetch(tls(tunnel(untrusted), "127.0.0.1"), untrusted, "/mirror.html");
        assertEquals(404, status(answer));
        assertTrue(body(answer).contains("[1069]"), answer);
        // After the failed handshake the TLS listener must still serve a normal request.
        assertEquals(200, status(fetch(tls(secureListener(), "127.0.0.1"), httpsOrigin(), "/after.html")));
    }
}
