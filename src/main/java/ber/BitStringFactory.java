/*
 * Writes a whole universal tag-3 element for a BitArray, or a two-octet NULL element through
 * NullEncoder.FACTORY when given null. measure and score compute the same inner length, one
 * unused-bits octet plus numBits rounded up to octets, and feed it to Header.headerSize and
 * Header.writeHeader. The content then follows the same three alignment paths as BitStringEncoder.
 */
package ber;

import app.codec.base.DefaultPerThread;
import asn1.TagClass;
import bitset.BitArray;

class BitStringFactory extends DefaultPerThread {

    @Override
    public int score(Object object, Object target, int offset) {
        return encodeTagged((BitArray) object, (byte[]) target, offset);
    }

    @Override
    public int measure(Object object) {
        return taggedLength((BitArray) object);
    }

    public int taggedLength(BitArray bits) {
        if (bits == null) {
            return NullEncoder.FACTORY.measure(null);
        } else {
            // numBits 64 gives inner ((64+7)>>>3)+1 = 9: the unused-bits octet and eight data
            // octets.
            int inner = ((bits.numBits + 7) >>> 3) + 1;
            return inner + Header.headerSize(3, inner);
        }
    }

    public int encodeTagged(BitArray bits, byte[] target, int desti) {
        if (bits == null) {
            return NullEncoder.FACTORY.score(null, target, desti);
        } else {
            int inner = ((bits.numBits + 7) >>> 3) + 1;
            // offset is saved before the header, so every return counts header and content.
            final int offset = desti;
            // The header can be written first because the length it carries, inner, is known
            // before any content octet is produced.
            desti += Header.writeHeader(TagClass.UNIVERSAL, 3, false, inner, target, desti);
            // Makes use of the following invariant : a big-endian <-> big-endian conversion
            // is equivalent to a little-endian <-> little-endian conversion
            if ((bits.numBits & 31) == 0) {
                target[desti++] = (byte) 0;
                // Full words only: with numBits 64, words[1] is emitted before words[0], each high
                // byte first.
                for (int j = (bits.numBits >>> 5) - 1; j >= 0; j--) {
                    int word = bits.words[j];
                    target[desti++] = (byte) (word >>> 24);
                    target[desti++] = (byte) (word >>> 16);
                    target[desti++] = (byte) (word >>> 8);
                    target[desti++] = (byte) (word);
                }
                return desti - offset;
            } else if ((bits.numBits & 7) == 0) {
                target[desti++] = (byte) 0;
                // The top word contributes (numBits & 31) / 8 low-order octets before the lower
                // full words.
                int index = (bits.numBits + 31 >>> 5) - 1;
                int word = bits.words[index];
                switch (bits.numBits & 31) {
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
                    word = bits.words[index];
                    target[desti++] = (byte) (word >>> 24);
                    target[desti++] = (byte) (word >>> 16);
                    target[desti++] = (byte) (word >>> 8);
                    target[desti++] = (byte) (word);
                }
                return desti - offset;
            } else { // Worst case, we have to shift bits
                final int shift = bits.numBits & 31;
                final int leftShift = 32 - shift;
                // leftShift & 7 is the number of padding bits in the final octet; numBits 45 gives
                // shift 13, leftShift 19 and 3 padding bits.
                target[desti++] = (byte) (leftShift & 7);
                int index = (bits.numBits + 31 >>> 5) - 1;
                int word = bits.words[index];
                for (index--; index >= 0; index--) {
                    int next = bits.words[index];
                    // Each output int takes the top word's remaining bits shifted up and fills its
                    // low leftShift bits from the high end of the next lower word.
                    int data = (word << leftShift) | (next >>> shift);
                    target[desti++] = (byte) (data >> 24);
                    target[desti++] = (byte) (data >> 16);
                    target[desti++] = (byte) (data >> 8);
                    target[desti++] = (byte) data;
                    word = next;
                }
                // For numBits 45 the loop writes four octets from words[1] and words[0], then this
                // tail writes two, returning early since 19 >= 16, for 1 + 4 + 2 = 7 content
                // octets, matching inner.
                word = (word << leftShift);
                target[desti++] = (byte) (word >> 24);
                if (leftShift >= 24) {
                    return desti - offset;
                }
                target[desti++] = (byte) (word >> 16);
                if (leftShift >= 16) {
                    return desti - offset;
                }
                target[desti++] = (byte) (word >> 8);
                if (leftShift >= 8) {
                    return desti - offset;
                }
                target[desti++] = (byte) (word);
                return desti - offset;
            }
        }
    }
}
