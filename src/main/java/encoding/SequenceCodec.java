/*
 * Supplies the body of an algorithm identifier to TaggedEncoder: the encoded OID followed by
 * whatever the object's own parameter codec produces.
 */
package encoding;

import ber.TaggedEncoder;
import ber.ObjectIdentifierEncoder;

class SequenceCodec extends TaggedEncoder {
    @Override
    protected int sizeBody(final Object object) {
        return sizeBody((Asn1Object) object);
    }

    @Override
    protected int encodeBody(
            final Object object,
            final byte[] bytes,
            final int    offset) {
        return encodeBody((Asn1Object) object, bytes, offset);
    }

    /**
     * Must equal the byte count encodeBody writes; for RSA encryption it is the OID size plus 2
     * for its NULL parameters.
     */
    protected int sizeBody(final Asn1Object object) {
        return   ObjectIdentifierEncoder.FACTORY.measure(object.oid)
                + object.getCodec().measure(object);
    }

    protected int encodeBody(
            final Asn1Object object,
            final byte[]     bytes,
            final int        offset) {
        int cursor = offset;
        cursor +=
                ObjectIdentifierEncoder.FACTORY.score(
                        object.oid,
                        bytes,
                        cursor
                );
        cursor += object.getCodec().score(object, bytes, cursor);
        // Returns the bytes written, derived from how far the cursor moved.
        return cursor - offset;
    }
}
