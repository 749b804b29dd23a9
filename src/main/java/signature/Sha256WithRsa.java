package signature;

import asn1.ObjectIdentifier;

/**
 * Signature algorithm implementation for SHA256 with RSA (PKCS#1 v1.5).
 */

public class Sha256WithRsa extends SignatureAlgorithmCodec {
    public static final ObjectIdentifier[] OID =
            new ObjectIdentifier[] {
                    new ObjectIdentifier(1, 2, 840, 113549, 1, 1, 11)
            };

    /**
     * Singleton instance.
     */

    public static final Sha256WithRsa INSTANCE = new Sha256WithRsa();

    private Sha256WithRsa() {
        // The description is the Java Security algorithm name, and the parameters encode as NULL.
        super(OID[0], "SHA-256 with RSA", "SHA256withRSA");
    }
}
