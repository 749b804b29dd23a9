package name;

import asn1.ObjectIdentifier;

/**
 * The Locality Name certificate attribute.
 */

public class LocalityName extends X500StringAttribute {
    /**
     * OID for the attribute.
     */

    public static final ObjectIdentifier OID =
            new ObjectIdentifier(2, 5, 4, 7);

    public LocalityName(
            final String localityName
    ) {
        // Tag 12 is UTF8String; the bytes come from the platform default charset.
        super(OID, "L", localityName.getBytes(), 12);
    }
}
