/*
 * Country name attribute, encoded with universal tag 19 and only accepting a two-character value.
 */
package name;

import asn1.ObjectIdentifier;

/**
 * The Country Name certificate attribute.
 */

public class CountryName extends X500StringAttribute {
    /**
     * OID for the attribute.
     */

    public static final ObjectIdentifier OID =
            new ObjectIdentifier(2, 5, 4, 6);

    public CountryName(
            final String countryName
    ) {
        super(OID, "C", countryName.getBytes(), 19);

        // Checked after the super call, so a bad length throws only after the byte array has been
        // built.
        if (countryName.length() != 2) {
            throw new IllegalArgumentException();
        }
    }
}
