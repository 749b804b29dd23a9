package name;

import asn1.ObjectIdentifier;
import app.codec.api.FullResolver;

/**
 * Represents an X500 name attribute.
 */

public abstract class X500Attribute {
    /**
     * The object identifier.
     */

    public final ObjectIdentifier oid;

    /**
     * The attribute short name, e.g., "CN".
     */

    public final String name;

    /**
     * oid and name are fixed at construction; subclasses supply the value encoding through
     * getCodec.
     */
    protected X500Attribute(
            final ObjectIdentifier oid,
            final String           name
    ) {
        this.oid = oid;
        this.name = name;
    }

    /**
     * Gets the ASN.1 encoding for the attribute value.
     *
     * @return encoding
     */

    protected abstract FullResolver getCodec();

    /**
     * Codec for X500 name attributes.
     */

    public static final FullResolver CODEC = new X500AttributeCodec();
}
