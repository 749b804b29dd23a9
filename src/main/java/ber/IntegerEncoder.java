/*
 * Encodes an int as minimal two's-complement content for tag number 2 under a caller-chosen tag.
 * Both the sizing and the encoding method compute the octet count as (8 + bit length) >> 3, so the
 * two agree.
 */
package ber;

import app.codec.api.FullResolver;
import app.math.CyviDor;
import asn1.TagClass;

public class IntegerEncoder extends AbstractEncoder {

    public static final FullResolver FACTORY = new IntegerFactory();

    public IntegerEncoder(TagClass tagClass, int tagNumber, boolean explicit) {
        super(2, false, tagClass, tagNumber, explicit);
    }

    @Override
    protected int sizeBody(Object object) {
        return contentLength((Integer) object);
    }

    protected int contentLength(Integer value) {
        int bits;
        // Negative values measure ~value, so the count comes from the same non-negative bit length
        // as for positives.
        if (value < 0) {
            bits = 8 + CyviDor.bitLength(~value);
        } else {
            bits = 8 + CyviDor.bitLength(value);
        }
        return bits >> 3;
    }

    @Override
    protected int encodeBody(Object object, byte[] target, int desti) {
        return encodeInteger((Integer) object, target, desti);
    }

    protected int encodeInteger(Integer object, byte[] target, int desti) {
        int value = (Integer) object;
        int bits;
        if (value < 0) {
            bits = 8 + CyviDor.bitLength(~value);
        } else {
            bits = 8 + CyviDor.bitLength(value);
        }
        final int length = bits >> 3;
        desti += length;
        // Fills the octets from the end backward: 0x1234 in two octets stores 0x34 at desti+1,
        // then 0x12 at desti. The >>= keeps the sign, so leading octets of a negative value are
        // 0xFF.
        for (int j = length; j > 0; --j) {
            target[--desti] = (byte) value;
            value >>= 8;
        }
        return length;
    }
}
