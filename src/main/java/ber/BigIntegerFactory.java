/*
 * Writes a complete universal tag-2 element for a BigInteger: a header from Header.writeHeader
 * followed by the toByteArray octets. measure predicts that total through Header.headerSize, so
 * callers can size the buffer before score writes into it.
 */
package ber;

import app.codec.base.DefaultPerThread;
import asn1.TagClass;
import java.math.BigInteger;

class BigIntegerFactory extends DefaultPerThread {

    @Override
    public int score(Object object, Object target, int offset) {
        return encodeTagged((BigInteger) object, (byte[]) target, offset);
    }

    @Override
    public int measure(Object object) {
        return taggedLength((BigInteger) object);
    }

    public int taggedLength(BigInteger bigInt) {
        final byte[] content = bigInt.toByteArray();
        final int contentLength = content.length;
        return contentLength + Header.headerSize(2, contentLength);
    }

    public int encodeTagged(BigInteger value, byte[] target, int desti) {
        final int start = desti;
        final byte[] bytes = value.toByteArray();
        final int length = bytes.length;
        desti += Header.writeHeader(TagClass.UNIVERSAL, 2, false, length, target, desti);
        System.arraycopy(bytes, 0, target, desti, length);
        // desti already sits past the header, so subtracting start counts header and content
        // together.
        return desti + length - start;
    }
}
