/*
 * Base for name attributes whose value is stored as raw bytes and encoded with a universal tag
 * number chosen by the subclass. getCodec builds, on first use, a byte-array encoder for that tag,
 * wrapped so the encoder receives the value bytes.
 */
package email;

import asn1.ObjectIdentifier;
import asn1.TagClass;
import ber.ByteArrayEncoder;
import app.codec.api.FullResolver;
import name.X500Attribute;

abstract class IA5StringAttribute extends X500Attribute {
    private FullResolver codec = null;
    final byte[] value;
    private final int tagNumber;

    protected IA5StringAttribute(
            final ObjectIdentifier oid,
            final String           name,
            final byte[]           value,
            final int              tagNumber
    ) {
        super(oid, name);
        this.value     = value;
        this.tagNumber = tagNumber;
    }

    @Override
    protected FullResolver getCodec() {
        // Reuses the codec built on the first call, so each instance creates at most one.
        if (this.codec != null) {
            return this.codec;
        }

        this.codec =
                new EmailAddressWrapper(
                        this,
                        new ByteArrayEncoder(
                                TagClass.UNIVERSAL,
                                this.tagNumber,
                                true
                        )
                );

        return this.codec;
    }

    @Override
    public String toString() {
        // Decodes the bytes with the platform default charset, for example giving "E=user@host".
        return this.name + "=" + new String(this.value);
    }
}
