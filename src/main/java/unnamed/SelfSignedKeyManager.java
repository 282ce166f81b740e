/*
 * Acts as the TLS server key manager and answers each handshake with a certificate for the
 * requested host, issued on the fly by a local certificate authority. The constructor loads the CA
 * certificate and key from disk, or makes and writes both when either file is missing. It also
 * makes one RSA key pair that all host certificates share. The choose...Alias methods take the
 * host from SNI or from a fallback address, then issue and cache that host's certificate under the
 * host as alias. getCertificateChain and getPrivateKey look the alias up in the same concurrent
 * map.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedKeyManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.IPAddress;

/**
 * Server key manager presenting, for each host name asked for via SNI, a certificate issued by a
 * local certificate authority kept next to ProxyRequestHandler.certificateFile().
 */
final class SelfSignedKeyManager extends X509ExtendedKeyManager {
    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000). It is a long so that products such as 3650 *
     * DAY (about 3.15e11) do not overflow int.
     */
    private static final long DAY = 86400000L;
    private static final SecureRandom random = new SecureRandom();

    private final X509Certificate caCert;
    private final PrivateKey caKey;
    private final KeyPair hostKeys;
    /**
     * Issued host certificates keyed by alias. Entries are only added, and only these keys are
     * accepted by getCertificateChain and getPrivateKey.
     */
    private final Map<String, X509Certificate> certs = new ConcurrentHashMap<>();

    /** Loads the local CA, or makes and stores it on first use. */
    public SelfSignedKeyManager() {
        try {
            final File cerFile = ProxyRequestHandler.certificateFile();
            final File keyFile = new File(cerFile.getParentFile(), "ca.key");
            // The generator is set up before the branch because the host key pair at the end needs
            // it, whether the CA is loaded or made.
            final KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            // Both files must exist to reuse the CA; if either is missing, a new CA overwrites
            // both. The key is read back as the PKCS#8 bytes that the else branch writes.
            if (cerFile.isFile() && keyFile.isFile()) {
                caCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                        new ByteArrayInputStream(Files.readAllBytes(cerFile.toPath())));
                caKey = KeyFactory.getInstance("RSA").generatePrivate(
                        new PKCS8EncodedKeySpec(Files.readAllBytes(keyFile.toPath())));
            } else {
                final KeyPair ca = gen.generateKeyPair();
                final X500Name name = new X500Name("CN=Local Proxy CA");
                final long now = System.currentTimeMillis();
                // Self-signed, since subject and issuer are the same name. It is valid from one
                // day back to 3650 days ahead.
                final X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, serial(),
                        new Date(now - DAY), new Date(now + 3650 * DAY), name, ca.getPublic());
                b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
                b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
                b.addExtension(Extension.subjectKeyIdentifier, false,
                        new JcaX509ExtensionUtils().createSubjectKeyIdentifier(ca.getPublic()));
                caCert = sign(b, ca.getPrivate());
                caKey = ca.getPrivate();
                cerFile.getParentFile().mkdirs();
                // The key is written before the certificate. The two setReadable calls first clear
                // read access for everyone, then grant it to the owner alone.
                Files.write(keyFile.toPath(), caKey.getEncoded());
                keyFile.setReadable(false, false);
                keyFile.setReadable(true, true);
                Files.write(cerFile.toPath(), caCert.getEncoded());
            }
            // This runs in both branches, so each new instance has a fresh host key. Because certs
            // starts empty, each instance also issues its host certificates anew.
            hostKeys = gen.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        // On an SSLSocket the fallback host is the local address the client connected to. Other
        // socket types get no alias.
        return socket instanceof SSLSocket ? alias(keyType, ((SSLSocket) socket).getHandshakeSession(),
                socket.getLocalAddress().getHostAddress()) : null;
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        return alias(keyType, engine == null ? null : engine.getHandshakeSession(), "127.0.0.1");
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        final X509Certificate cert = alias == null ? null : certs.get(alias);
        // The chain is the host certificate followed by the CA certificate. An alias not yet
        // issued yields null.
        return cert == null ? null : new X509Certificate[] { cert, caCert };
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return alias != null && certs.containsKey(alias) ? hostKeys.getPrivate() : null;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return "RSA".equals(keyType) ? certs.keySet().toArray(new String[0]) : null;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) { return null; }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) { return null; }

    /** Picks the SNI host name (or the fallback) and makes sure its certificate exists. */
    private String alias(String keyType, SSLSession session, String fallback) {
        // Only RSA requests get an alias, since every host certificate carries the RSA host key.
        if (!"RSA".equals(keyType)) {
            return null;
        }
        String host = fallback;
        if (session instanceof ExtendedSSLSession) {
            // The first SNI host name wins and is lowercased, so "Example.COM" and "example.com"
            // share one certificate.
            for (SNIServerName n : ((ExtendedSSLSession) session).getRequestedServerNames()) {
                if (n instanceof SNIHostName) {
                    host = ((SNIHostName) n).getAsciiName().toLowerCase();
                    break;
                }
            }
        }
        // Drops everything from the first '%' on, e.g. the scope in a local address
        // "fe80:0:0:0:0:0:0:1%1", which leaves "fe80:0:0:0:0:0:0:1".
        final String alias = host.replaceFirst("%.*", "");
        try {
            // Each alias is issued at most once. If issue throws, the map stores nothing and the
            // handshake gets no alias, so a later handshake tries again.
            certs.computeIfAbsent(alias, this::issue);
            return alias;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Issues a one-year host certificate signed by the CA. */
    private X509Certificate issue(String host) {
        try {
            final long now = System.currentTimeMillis();
            // The issuer is the CA certificate's subject and the subject CN is the host. Validity
            // runs from one day back to 365 days ahead.
            final X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(caCert, serial(),
                    new Date(now - DAY), new Date(now + 365 * DAY),
                    new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, host).build(), hostKeys.getPublic());
            final JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
            b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(
                    IPAddress.isValid(host) ? GeneralName.iPAddress : GeneralName.dNSName, host)));
            b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
            b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(hostKeys.getPublic()));
            b.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(caCert));
            return sign(b, caKey);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static X509Certificate sign(X509v3CertificateBuilder b, PrivateKey key) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)));
    }

    private static BigInteger serial() {
        // Takes 64 random bits and forces bit 63 on, so every serial is positive, lies in [2^63,
        // 2^64) and has the same 64-bit length.
        return new BigInteger(64, random).setBit(63);
    }
}
