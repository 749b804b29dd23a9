package encoding;

import asn1.ObjectIdentifier;
import app.codec.api.FullResolver;

/**
 * Object having ASN.1 encoding.
 */

public abstract class Asn1Object {
    /**
     * These codecs are shared by all instances; each subclass picks one in getCodec.
     */
    protected static final FullResolver OCTET_STRING_CODEC = new OctetStringCodec();
    protected static final FullResolver NULL_CODEC = new NullCodec();
    protected static final FullResolver EMPTY_CODEC = new EmptyCodec();
    public static final FullResolver SEQUENCE_CODEC = new SequenceCodec();

    /**
     * The object identifier.
     */

    public final ObjectIdentifier oid;

    /**
     * The algorithm short name, e.g., "SHA-256 with RSA".
     */

    public final String name;

    /**
     * The secondary algorithm name, e.g., "SHA256withRSA", or null.
     */

    public final String description;

    protected Asn1Object(
            final ObjectIdentifier oid,
            final String           name,
            final String           description
    ) {
        this.oid        = oid;
        this.name       = name;
        this.description = description;
    }

    /**
     * Encodes the algorithm parameters to bytes.
     *
     * @return encoded parameters
     */

    public byte[] encode() {
        // The buffer is sized exactly by measure, so score must not write more than measure
        // reported. With NULL_CODEC the result is {0x05, 0x00}.
        byte[] result = new byte[this.getCodec().measure(this)];
        this.getCodec().score(this, result, 0);
        return result;
    }

    /**
     * The algorithm short name.
     */

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Gets the ASN.1 encoding for the algorithm parameters.
     *
     * @return encoding
     */

    protected abstract FullResolver getCodec();
}
