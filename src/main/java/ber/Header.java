package ber;

import static app.math.CyviDor.bitLength;

import asn1.TagClass;

public class Header {
    // Size of an identifier plus length header for tag t and content length l.
    public static int headerSize(int t, int l) {
        // The first else belongs to the inner if, the second to t <= 30. For example, t 2 with l
        // 200 gives 3.
        if (t <= 30) if (l <= 127) return 2;
        else return ((bitLength(l) + 7) >> 3) + 2;

        else if (l <= 127) return (bitLength(t) + 6) / 7 + 2;
        else return (bitLength(t) + 6) / 7 + 2 + ((bitLength(l) + 7) >> 3);
    }

    // Writes identifier and length octets at offset, returns the number of bytes written.
    public static int writeHeader(TagClass c, int t, boolean p, int l, byte[] b, int offset) {
        int l0;
        if (t <= 30) {
            l0 = 1;
            // Low tag form: class bits plus 0x20 when constructed.
            b[offset] = (byte) (c.tagBits + (p ? t + 32 : t));
        } else {
            b[offset] = (byte) (c.tagBits + (p ? 63 : 31));
            // High tag form: 31 followed by base-128 digits; tag 200 takes two.
            l0 = 1 + (bitLength(t) + 6) / 7;
            for (int i = offset + l0 - 1; t > 0; --i, t >>= 7) b[i] = (byte) (128 + (t & 127));
            // Clears the continuation bit on the last tag byte.
            b[offset + l0 - 1] &= 127;
        }
        if (l <= 127) {
            b[offset + l0] = (byte) l;
            ++l0;

        } else {
            int xLen = (bitLength(l) + 7) >> 3;
            // Long length form: 300 is written as 0x82 0x01 0x2C.
            b[offset + l0] = (byte) (128 + xLen);
            l0 += xLen + 1;
            for (int i = offset + l0 - 1; l > 0; --i, l >>= 8) b[i] = (byte) l;
        }
        return l0;
    }
}
