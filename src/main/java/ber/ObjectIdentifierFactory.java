/*
 * Writes a whole universal tag-6 element for an ObjectIdentifier. It sums the base-128 lengths of
 * the merged first arc pair and of every later arc, then writes a header with that size. It then
 * emits each value base-128 the way ObjectIdentifierEncoder does.
 */
package ber;

import app.codec.base.DefaultPerThread;
import asn1.ObjectIdentifier;
import asn1.TagClass;

class ObjectIdentifierFactory extends DefaultPerThread {

    @Override
    public int score(Object object, Object target, int offset) {
        return encodeTagged((ObjectIdentifier) object, (byte[]) target, offset);
    }

    @Override
    public int measure(Object object) {
        return taggedLength((ObjectIdentifier) object);
    }

    public int taggedLength(ObjectIdentifier oid) {
        int size = ObjectIdentifierEncoder.base128Length(oid.identifiers[0] * 40 + oid.identifiers[1]);
        for (int i = oid.identifiers.length - 1; i >= 2; --i)
            size += ObjectIdentifierEncoder.base128Length(oid.identifiers[i]);
        return size + Header.headerSize(6, size);
    }

    public int encodeTagged(ObjectIdentifier oid, byte[] target, int desti) {
        final int saved = desti;
        // The content size must be known before the header is written, so it is computed in a
        // separate pass; arcs 1.2.840.113549 give 1 + 2 + 3 = 6 octets.
        int size = ObjectIdentifierEncoder.base128Length(oid.identifiers[0] * 40 + oid.identifiers[1]);
        for (int i = oid.identifiers.length - 1; i >= 2; --i)
            size += ObjectIdentifierEncoder.base128Length(oid.identifiers[i]);
        int id = oid.identifiers[0] * 40 + oid.identifiers[1];
        int len = oid.identifiers.length;
        desti += Header.writeHeader(TagClass.UNIVERSAL, 6, false, size, target, desti);
        final int length = ObjectIdentifierEncoder.base128Length(id);
        int i = 0;
        // Base-128 digits are written backwards; every byte but the last carries the 0x80 flag
        for (int j = length; j > 0; --j) {
            // The merged value 42 fits in one octet and is written without the 0x80 flag.
            target[desti + j - 1] = (byte) ((id & 0x7F) + i);
            id >>= 7;
            i = 0x80;
        }
        desti += length;
        for (i = 2; i < len; i++) {
            int indented = oid.identifiers[i];
            final int thislen = ObjectIdentifierEncoder.base128Length(indented);
            int c = 0;
            for (int j = thislen; j > 0; --j) {
                // 113549 spans three octets written last to first: 0x0D, then 0xF7, then 0x86,
                // giving 86 F7 0D.
                target[desti + j - 1] = (byte) ((indented & 0x7F) + c);
                indented >>= 7;
                c = 0x80;
            }
            desti += thislen;
        }
        return desti - saved;
    }

}
