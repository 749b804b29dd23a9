/*
 * Encodes a byte array as element content under tag number 4, with the tag class, number and
 * explicit flag chosen by the caller. The body is the array copied as is, so its size is always
 * the array length.
 */
package ber;

import app.codec.api.FullResolver;
import asn1.TagClass;

public class ByteArrayEncoder extends AbstractEncoder {

    public static final FullResolver FACTORY = new ByteArrayEncoder2();

    public ByteArrayEncoder(TagClass tagClass, int tagNumber, boolean explicit) {
        super(4, false, tagClass, tagNumber, explicit);
    }

    @Override
    protected int sizeBody(Object object) {
        return contentLength((byte[]) object);
    }

    protected int contentLength(byte[] octets) {
        final int contentLength = octets.length;
        return contentLength;
    }

    @Override
    protected int encodeBody(Object object, byte[] target, int desti) {
        return encodeBytes((byte[]) object, target, desti);
    }

    protected int encodeBytes(byte[] octets, byte[] target, int desti) {
        // An empty array writes nothing and returns 0.
        System.arraycopy(octets, 0, target, desti, octets.length);
        return octets.length;
    }

}
