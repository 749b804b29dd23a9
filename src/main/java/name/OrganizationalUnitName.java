package name;

import asn1.ObjectIdentifier;

/**
 * The Organizational Unit Name certificate attribute.
 */

public class OrganizationalUnitName extends X500StringAttribute {
    /**
     * OID for the attribute.
     */

    public static final ObjectIdentifier OID =
            new ObjectIdentifier(2, 5, 4, 11);

    public OrganizationalUnitName(
            final String organizationalUnitName
    ) {
        // Tag 12 is UTF8String; the bytes come from the platform default charset.
        super(OID, "OU", organizationalUnitName.getBytes(), 12);
    }
}
