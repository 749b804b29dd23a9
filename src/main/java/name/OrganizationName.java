package name;

import asn1.ObjectIdentifier;

/**
 * The Organization Name certificate attribute.
 */

public class OrganizationName extends X500StringAttribute {
    /**
     * OID for the attribute.
     */

    public static final ObjectIdentifier OID =
            new ObjectIdentifier(2, 5, 4, 10);

    public OrganizationName(
            final String organizationName
    ) {
        // Tag 12 is UTF8String; the bytes come from the platform default charset.
        super(OID, "O", organizationName.getBytes(), 12);
    }
}
