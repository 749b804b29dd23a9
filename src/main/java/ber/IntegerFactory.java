/*
 * Writes a full universal tag-2 element for an int. The octet count IntegerEncoder uses sizes both
 * the header and the content, and the content is filled backward from its last octet.
 */
package ber;

import app.codec.base.DefaultPerThread;
import app.math.CyviDor;
import asn1.TagClass;

class IntegerFactory extends DefaultPerThread {

    @Override
    public int score(Object object, Object target, int offset) {
        return encodeTagged((Integer) object, (byte[]) target, offset);
    }

    @Override
    public int measure(Object object) {
        return taggedLength((Integer) object);
    }

    public int taggedLength(Integer object) {
        final int value = (Integer) object;
        int bits;
        if (value < 0) {
            bits = 8 + CyviDor.bitLength(~value);
        } else {
            bits = 8 + CyviDor.bitLength(value);
        }
        final int length = bits >> 3;
        return length + Header.headerSize(2, length);
    }

    public int encodeTagged(Integer object, byte[] target, int desti) {
        int value = (Integer) object;
        int bits;
        if (value < 0) {
            bits = 8 + CyviDor.bitLength(~value);
        } else {
            bits = 8 + CyviDor.bitLength(value);
        }
        final int length = bits >> 3;
        int saved = desti;
        desti += Header.writeHeader(TagClass.UNIVERSAL, 2, false, length, target, desti);
        // desti jumps to the content's end, and the loop walks it back to the content start.
        desti += length;
        for (int j = length; j > 0; --j) {
            target[--desti] = (byte) value;
            value >>= 8;
        }
        // After the loop desti is at the content start, so desti - saved is the header size; a
        // 2-octet header with 2 content octets returns 2 + 2 = 4.
        return desti - saved + length;
    }

}
