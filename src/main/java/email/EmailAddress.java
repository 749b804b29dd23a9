package email;

import asn1.ObjectIdentifier;

/**
 * The Email Address certificate attribute.
 */

public class EmailAddress extends IA5StringAttribute {
    /**
     * OID for the attribute.
     */

    public static final ObjectIdentifier OID =
            new ObjectIdentifier(1, 2, 840, 113549, 1, 9, 1);

    public EmailAddress(
            final String emailAddress
    ) {
        // Tag 22 is the ASN.1 IA5String type; the bytes come from the platform default charset.
        super(OID, "E", emailAddress.getBytes(), 22);
    }
}
