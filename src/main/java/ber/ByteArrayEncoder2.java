/*
 * Encodes a byte array as a primitive universal tag-4 element holding the bytes unchanged. A null
 * array is sized and written by the null encoder.
 */
package ber;

import app.codec.base.DefaultPerThread;
import asn1.TagClass;

class ByteArrayEncoder2 extends DefaultPerThread {
    @Override
    public int score(Object v, Object b, int offset) {
        return encode((byte[]) v, (byte[]) b, offset);
    }

    @Override
    public int measure(Object v) {
        return size((byte[]) v);
    }

    public int size(byte[] v) {
        return v == null ? NullEncoder.FACTORY.measure(null) : Header.headerSize(4, v.length) + v.length;
    }

    public int encode(byte[] v, byte[] b, int offset) {
        int l;
        if (v == null) l = NullEncoder.FACTORY.score(null, b, offset);

        else {
            int h = Header.writeHeader(TagClass.UNIVERSAL, 4, false, v.length, b, offset);
            // Content starts right after the header, whose length h depends on v.length.
            System.arraycopy(v, 0, b, offset + h, v.length);
            l = h + v.length;
        }
        return l;
    }
}
