/*
 * Writes a UTCTime's pre-encoded bytes into a byte array behind one or two tag headers, with the
 * layout chosen by the flag fixed at construction. measure gives the size and score writes at an
 * offset; both hand off to typed methods whose layouts must agree.
 */
package ber;

import app.codec.api.FullResolver;
import app.codec.base.DefaultPerThread;
import asn1.TagClass;
import asn1.UTCTime;

public class TaggedOctetStringEncoder extends DefaultPerThread {

    public static final FullResolver FACTORY = new OctetStringFactory();
    private TagClass tagClass;
    private int tagNumber;
    /**
     * When true, the bytes get one header with the given tag; when false, a universal header wraps
     * them inside an outer header with the given tag.
     */
    private boolean explicit;

    public TaggedOctetStringEncoder(TagClass tagClass, int tagNumber, boolean explicit) {
        this.tagClass = tagClass;
        this.tagNumber = tagNumber;
        this.explicit = explicit;
    }

    @Override
    public int score(Object object, Object target, int offset) {
        // Casts without checks, so other types throw ClassCastException; returns the count of
        // bytes written.
        return encodeOctets((UTCTime) object, (byte[]) target, offset);
    }

    @Override
    public int measure(Object object) {
        return encodedLength((UTCTime) object);
    }

    public final int encodedLength(UTCTime object) {
        final int len;
        if (explicit) {
            int inner = object.getEncoded().length;
            len = inner + Header.headerSize(this.tagNumber, inner);
        } else {
            int inner = object.getEncoded().length;
            // With 10 encoded bytes, middle is 10 plus headerSize(24, 10), and the outer header is
            // then sized for middle.
            int middle = inner + Header.headerSize(24, inner);
            len = middle + Header.headerSize(this.tagNumber, middle);
        }
        return len;
    }

    public final int encodeOctets(UTCTime object, byte[] target, int desti) {
        final int start = desti;
        final byte[] bytes = object.getEncoded();
        final int length = bytes.length;
        final int result;
        if (explicit) {
            int inner = length;
            // writeHeader returns its byte count, so desti moves past each header before the copy.
            desti += Header.writeHeader(tagClass, tagNumber, false, inner, target, desti);
            System.arraycopy(bytes, 0, target, desti, length);
            result = desti + length - start;
        } else {
            int inner = length + Header.headerSize(24, length);
            desti += Header.writeHeader(tagClass, tagNumber, true, inner, target, desti);
            // Tag 24 is used when the object is immutable, 23 otherwise.
            desti += Header.writeHeader(TagClass.UNIVERSAL, object.immutable ? 24 : 23, false, length, target, desti);
            System.arraycopy(bytes, 0, target, desti, length);
            // The result is the total written from start, not the new offset.
            result = desti + length - start;
        }
        return result;
    }

}
