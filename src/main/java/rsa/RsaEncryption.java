/*
 * Single shared identifier for RSA encryption, named "RSA", with no secondary name and NULL
 * parameters inherited.
 */
package rsa;

import asn1.ObjectIdentifier;

/**
 * Algorithm identifier for RSA encryption (PKCS#1 v1.5).
 */

public class RsaEncryption extends RsaAlgorithmCodec {
    public static final ObjectIdentifier[] OID =
            new ObjectIdentifier[] {
                    new ObjectIdentifier(1, 2, 840, 113549, 1, 1, 1)
            };

    /**
     * Singleton instance.
     */

    public static final RsaEncryption INSTANCE = new RsaEncryption();

    private RsaEncryption() {
        // Takes the first and only entry of OID.
        super(OID[0], "RSA", (String)null);
    }
}
