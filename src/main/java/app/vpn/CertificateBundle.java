/*
 * Pairs the armored certificate bytes with key managers built for the same certificate, so callers
 * get both from one cached result.
 */
package app.vpn;

import javax.net.ssl.KeyManager;

public class CertificateBundle {
    public final byte[][] certificates;
    public final KeyManager[] keyManagers;

    public CertificateBundle(byte[][] certificates, KeyManager[] keyManagers) {
        this.certificates = certificates;
        this.keyManagers = keyManagers;
    }
}
