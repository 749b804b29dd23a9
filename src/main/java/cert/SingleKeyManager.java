/*
 * Serves one key and one chain on the server side only; every client-side method throws
 * UnsupportedOperationException. A server alias is offered only when the requested key type equals
 * the private key's algorithm name exactly, with a case-sensitive String.equals. Issuers, socket
 * and engine are ignored.
 */
package cert;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * X.509 Extended Key Manager with a single private key and certificate chain.
 */
public class SingleKeyManager extends X509ExtendedKeyManager {

    private final String alias;
    private final PrivateKey privateKey;
    private final X509Certificate[] certificateChain;

    /**
     * Alias and key must be non-null. The chain may be null or empty, and its array is stored as
     * passed, so later changes by the caller show up in getCertificateChain.
     */
    public SingleKeyManager(String alias, PrivateKey privateKey, X509Certificate... certificateChain) {
        super();
        if (privateKey == null || alias == null)
            throw new NullPointerException();
        this.alias = alias;
        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
    }

    @Override
    public String[] getServerAliases(String algorithm, Principal[] principals) {
        // Example: an RSA key returns the alias for "RSA" and null for "EC".
        return privateKey.getAlgorithm().equals(algorithm) ? new String[] { alias } : null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return privateKey.getAlgorithm().equals(keyType) ? alias : null;
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        return privateKey.getAlgorithm().equals(keyType) ? alias : null;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        // A null or unknown alias gives null rather than an exception.
        return this.alias.equals(alias) ? privateKey : null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return this.alias.equals(alias) ? certificateChain : null;
    }

    @Override
    public String[] getClientAliases(String algorithm, Principal[] principals) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
        throw new UnsupportedOperationException();
    }

}
