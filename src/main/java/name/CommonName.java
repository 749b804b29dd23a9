package name;

import asn1.ObjectIdentifier;

/**
 * The Common Name certificate attribute.
 */

public class CommonName extends X500StringAttribute {
    /**
     * OID for the attribute.
     */

    public static final ObjectIdentifier OID =
            new ObjectIdentifier(2, 5, 4, 3);

    public CommonName(
            final String commonName
    ) {
        // Tag 12 is UTF8String; the bytes come from the platform default charset.
        super(OID, "CN", commonName.getBytes(), 12);
    }
}
