/*
 * Encodes a BitArray as bit-string content: one octet giving the number of unused trailing bits,
 * then the bits packed high byte first, taken from words in descending index order.
 * encodeBitString picks one of three paths by how numBits aligns: whole 32-bit words, whole
 * octets, or neither, in which case bits are realigned across word boundaries.
 */
package ber;

import app.codec.api.FullResolver;
import asn1.TagClass;
import bitset.BitArray;

public class BitStringEncoder extends AbstractEncoder {

    public static final FullResolver FACTORY = new BitStringFactory();

    public BitStringEncoder(TagClass tagClass, int tagNumber, boolean explicit) {
        super(3, false, tagClass, tagNumber, explicit);
    }

    @Override
    protected int sizeBody(Object object) {
        return contentLength((BitArray) object);
    }

    protected int contentLength(BitArray bits) {
        // The unused-bits octet plus numBits rounded up to octets; numBits 13 gives ((13+7)>>>3)+1
        // = 3.
        return ((bits.numBits + 7) >>> 3) + 1;
    }

    @Override
    protected int encodeBody(Object object, byte[] target, int desti) {
        return encodeBitString((BitArray) object, target, desti);
    }

    protected int encodeBitString(BitArray value, byte[] target, int desti) {
        // Makes use of the following invariant : a big-endian <-> big-endian conversion
        // is equivalent to a little-endian <-> little-endian conversion
        int saved1 = desti;
        if ((value.numBits & 31) == 0) {
            target[desti++] = (byte) 0;
            // Every word is full, so the words are copied from the highest index down, each as
            // four octets, after an unused-bits octet of 0.
            for (int j = (value.numBits >>> 5) - 1; j >= 0; j--) {
                int word = value.words[j];
                target[desti++] = (byte) (word >>> 24);
                target[desti++] = (byte) (word >>> 16);
                target[desti++] = (byte) (word >>> 8);
                target[desti++] = (byte) (word);
            }
            return desti - saved1;
        } else if ((value.numBits & 7) == 0) {
            target[desti++] = (byte) 0;
            // The top word holds (numBits & 31) / 8 octets in its low bytes; numBits 40 uses one
            // octet from words[1], then four from words[0], six octets in all with the leading 0.
            int index = (value.numBits + 31 >>> 5) - 1;
            int word = value.words[index];
            switch (value.numBits & 31) {
                case 8:
                    target[desti++] = (byte) (word);
                    break;
                case 16:
                    target[desti++] = (byte) (word >>> 8);
                    target[desti++] = (byte) (word);
                    break;
                case 24:
                    target[desti++] = (byte) (word >>> 16);
                    target[desti++] = (byte) (word >>> 8);
                    target[desti++] = (byte) (word);
                default: // no break
            }
            for (index--; index >= 0; index--) {
                word = value.words[index];
                target[desti++] = (byte) (word >>> 24);
                target[desti++] = (byte) (word >>> 16);
                target[desti++] = (byte) (word >>> 8);
                target[desti++] = (byte) (word);
            }
            return desti - saved1;
        } else { // Worst case, we have to shift bits
            // shift counts the valid low bits of the top word, and leftShift moves them to the top
            // of an int; leftShift & 7 is the unused count of the last octet, so numBits 13 gives
            // leftShift 19 and 3 unused bits.
            final int shift = value.numBits & 31;
            final int leftShift = 32 - shift;
            target[desti++] = (byte) (leftShift & 7);
            int index = (value.numBits + 31 >>> 5) - 1;
            int word = value.words[index];
            for (index--; index >= 0; index--) {
                int next = value.words[index];
                // Joins the top word's remaining bits with the high bits of the next lower word;
                // the byte casts keep only the low eight bits, so >> and >>> give the same octet.
                int data = (word << leftShift) | (next >>> shift);
                target[desti++] = (byte) (data >> 24);
                target[desti++] = (byte) (data >> 16);
                target[desti++] = (byte) (data >> 8);
                target[desti++] = (byte) data;
                word = next;
            }
            // Only octets still holding valid bits are written; with leftShift 19 the return after
            // the second octet fires, matching the 3 bytes from contentLength.
            word = (word << leftShift);
            target[desti++] = (byte) (word >> 24);
            if (leftShift >= 24) {
                return desti - saved1;
            }
            target[desti++] = (byte) (word >> 16);
            if (leftShift >= 16) {
                return desti - saved1;
            }
            target[desti++] = (byte) (word >> 8);
            if (leftShift >= 8) {
                return desti - saved1;
            }
            target[desti++] = (byte) (word);
            return desti - saved1;
        }
    }
}
