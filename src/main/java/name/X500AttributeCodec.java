/*
 * Supplies TaggedEncoder with the body of an X.500 name attribute: the encoded OID followed by the
 * value encoding from the attribute's own codec.
 */
package name;

import ber.TaggedEncoder;
import ber.ObjectIdentifierEncoder;

class X500AttributeCodec extends TaggedEncoder {
    @Override
    protected int sizeBody(final Object attribute) {
        return sizeBody((X500Attribute) attribute);
    }

    @Override
    protected int encodeBody(
            final Object attribute,
            final byte[] bytes,
            final int    offset) {
        return encodeBody((X500Attribute) attribute, bytes, offset);
    }

    protected int sizeBody(final X500Attribute attribute) {
        // Must match the bytes encodeBody writes, since the buffer is sized from it.
        return   ObjectIdentifierEncoder.FACTORY.measure(attribute.oid)
               + attribute.getCodec().measure(attribute);
    }

    protected int encodeBody(
            final X500Attribute attribute,
            final byte[]        bytes,
            final int           offset) {
        int cursor = offset;
        cursor +=
                ObjectIdentifierEncoder.FACTORY.score(
                        attribute.oid,
                        bytes,
                        cursor
                );
        // The value goes directly after the OID, at the advanced cursor.
        cursor += attribute.getCodec().score(attribute, bytes, cursor);
        // Returns only the body length, computed from how far the cursor moved.
        return cursor - offset;
    }
}
