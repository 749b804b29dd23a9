/*
 * Supplies TaggedEncoder with the body of an X.509 extension: the OID, then a BOOLEAN true only
 * when the extension is critical, then the value bytes. sizeBody adds up the same three parts, so
 * the reserved size matches what encodeBody writes.
 */
package extension;

import ber.TaggedEncoder;
import ber.BooleanEncoder;
import ber.ByteArrayEncoder;
import ber.ObjectIdentifierEncoder;

class ExtensionCodec extends TaggedEncoder {
    @Override
    protected int sizeBody(final Object extension) {
        return sizeBody((Extension) extension);
    }

    @Override
    protected int encodeBody(
            final Object extension,
            final byte[] bytes,
            final int    offset) {
        return encodeBody((Extension) extension, bytes, offset);
    }

    protected int sizeBody(final Extension extension) {
        // A non-critical extension adds nothing for the flag, matching the skipped write in
        // encodeBody.
        return
                ObjectIdentifierEncoder.FACTORY.measure(extension.oid) +
                (extension.critical ?
                    BooleanEncoder.FACTORY.measure(Boolean.TRUE) :
                    0) +
                ByteArrayEncoder.FACTORY.measure(extension.value);
    }

    protected int encodeBody(
            final Extension extension,
            final byte[]    bytes,
            final int       offset) {
        int cursor = offset;
        cursor +=
                ObjectIdentifierEncoder.FACTORY.score(
                        extension.oid,
                        bytes,
                        cursor
                );
        // The flag is written only when true, because a non-critical extension leaves the field
        // out.
        if (extension.critical) {
            cursor +=
                    BooleanEncoder.FACTORY.score(
                            Boolean.TRUE,
                            bytes,
                            cursor
                    );
        }
        cursor +=
                ByteArrayEncoder.FACTORY.score(
                        extension.value,
                        bytes,
                        cursor
                );
        // Returns the body length from the cursor offset; the caller places any header.
        return cursor - offset;
    }
}
