/*
 * Writes a value as a BER element whose body a subclass sizes and writes. The body is wrapped
 * either in one header or, when not prefixed, in an outer tagged header around an inner universal
 * one. measure and encode compute the same header sizes, so a buffer sized by measure fits what
 * encode writes.
 */
package ber;

import app.codec.base.DefaultPerThread;
import asn1.TagClass;

abstract class AbstractEncoder extends DefaultPerThread {
    private final boolean compact;
    private final int lengthTag;
    private final TagClass wireType;
    private final int fieldNumber;
    private final boolean prefixed;


    @Override
    public int score(Object v, Object b, int offset) {
        return encode(v, (byte[]) b, offset);
    }

    /**
     * Uses a single universal header with tag i; c is passed to writeHeader as the constructed
     * flag.
     */
    protected AbstractEncoder(int i, boolean c) {
        compact = c;
        lengthTag = 0;
        wireType = TagClass.UNIVERSAL;
        fieldNumber = i;
        prefixed = true;
    }

    protected AbstractEncoder(int i, boolean c, TagClass t, int tag, boolean p) {
        compact = c;
        lengthTag = i;
        wireType = t;
        fieldNumber = tag;
        prefixed = p;
    }

    @Override
    public final int measure(Object v) {
        // For example, a 200-byte body with a tag up to 30 gives 200 + 3 = 203.
        if (prefixed) {
            int l = sizeBody(v);
            return l + Header.headerSize(fieldNumber, l);
        }
        int l = sizeBody(v);
        int l0 = l + Header.headerSize(lengthTag, l);
        return l0 + Header.headerSize(fieldNumber, l0);
    }

    public final int encode(Object v, byte[] b, int offset) {
        int l = sizeBody(v);
        int start = offset;
        if (prefixed) {
            offset += Header.writeHeader(wireType, fieldNumber, compact, l, b, offset);

            return offset + encodeBody(v, b, offset) - start;
        }
        int l0 = l + Header.headerSize(lengthTag, l);
        // The outer header is always constructed because it holds another element; only the inner
        // header uses compact.
        offset += Header.writeHeader(wireType, fieldNumber, true, l0, b, offset);

        offset += Header.writeHeader(TagClass.UNIVERSAL, lengthTag, compact, l, b, offset);

        return offset + encodeBody(v, b, offset) - start;
    }

    protected abstract int sizeBody(Object v);

    protected abstract int encodeBody(Object v, byte[] b, int offset);
}
