/*
 * Encodes a BigInteger body as the two's-complement octets from toByteArray, with no header of its
 * own. Sizing and encoding both call toByteArray, so the measured size equals the bytes copied,
 * while FACTORY writes the same octets under a universal header.
 */
package ber;

import app.codec.api.FullResolver;
import java.math.BigInteger;

public class BigIntegerEncoder extends AbstractEncoder {

    public static final FullResolver FACTORY = new BigIntegerFactory();

    protected BigIntegerEncoder() {
        super(2, false);
    }

    @Override
    protected int sizeBody(Object object) {
        return contentLength((BigInteger) object);
    }

    protected int contentLength(BigInteger bigInt) {
        final byte[] content = bigInt.toByteArray();
        final int contentLength = content.length;
        return contentLength;
    }

    @Override
    protected int encodeBody(Object object, byte[] target, int desti) {
        return encodeBigInteger((BigInteger) object, target, desti);
    }

    protected int encodeBigInteger(BigInteger value, byte[] target, int desti) {
        final byte[] octets = value.toByteArray();
        final int length = octets.length;
        // target must have length free bytes after desti, or arraycopy throws.
        System.arraycopy(octets, 0, target, desti, length);
        return length;
    }
}
