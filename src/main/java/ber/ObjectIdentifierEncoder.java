/*
 * Encodes an ObjectIdentifier as OID content: the first two arcs merge into one value, 40 times
 * the first plus the second. Each value is then written base-128, with base128Length deciding its
 * octet count in both sizing and encoding.
 */
package ber;

import app.codec.api.FullResolver;
import asn1.ObjectIdentifier;

public class ObjectIdentifierEncoder extends AbstractEncoder {

    public static final FullResolver FACTORY = new ObjectIdentifierFactory();

    protected ObjectIdentifierEncoder() {
        super(6, false);
    }

    @Override
    protected int sizeBody(Object object) {
        return oidLength((ObjectIdentifier) object);
    }

    protected int oidLength(ObjectIdentifier oid) {
        // identifiers needs at least two entries; arcs 1.2.840 yield the values 42 and 840, taking
        // one and two octets.
        int size = base128Length(oid.identifiers[0] * 40 + oid.identifiers[1]);
        for (int i = oid.identifiers.length - 1; i >= 2; --i)
            size += base128Length(oid.identifiers[i]);
        return size;
    }

    @Override
    protected int encodeBody(Object object, byte[] target, int desti) {
        return encodeOid((ObjectIdentifier) object, target, desti);
    }

    protected int encodeOid(ObjectIdentifier oid, byte[] target, int desti) {
        final int saved = desti;
        int id = oid.identifiers[0] * 40 + oid.identifiers[1];
        int len = oid.identifiers.length;
        final int length = base128Length(id);
        int i = 0;
        // Base-128 digits are written backwards; every byte but the last carries the 0x80 flag
        for (int j = length; j > 0; --j) {
            // 840 takes two octets: the first pass stores 840 & 0x7F = 0x48 last, and the next
            // stores 6 + 0x80 = 0x86 before it, giving 86 48.
            target[desti + j - 1] = (byte) ((id & 0x7F) + i);
            id >>= 7;
            i = 0x80;
        }
        desti += length;
        for (i = 2; i < len; i++) {
            int indented = oid.identifiers[i];
            final int thislen = base128Length(indented);
            int c = 0;
            for (int j = thislen; j > 0; --j) {
                target[desti + j - 1] = (byte) ((indented & 0x7F) + c);
                indented >>= 7;
                c = 0x80;
            }
            desti += thislen;
        }
        return desti - saved;
    }

    /**
     * Each octet carries seven bits, so the limits are 2^7, 2^14, 2^21 and 2^28; a negative n
     * passes the first test and counts as one octet.
     */
    static int base128Length(int n) {
        return (n < 0x80) ? 1
                : (n < 0x4000 ? 2
                        : (n < 0x200000 ? 3
                                : (n < 0x10000000 ? 4 : 5)));
    }
}
