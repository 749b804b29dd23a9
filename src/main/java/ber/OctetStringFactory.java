/*
 * Encodes a UTCTime as a universal element whose content is the octets from getEncoded and whose
 * tag number is 24 when immutable is set and 23 otherwise. Given null, it writes a two-octet NULL
 * element instead. measure and score each call getEncoded to get the content length.
 */
package ber;

import app.codec.base.DefaultPerThread;
import asn1.TagClass;
import asn1.UTCTime;

class OctetStringFactory extends DefaultPerThread {

    @Override
    public int score(Object object, Object target, int offset) {
        return nullableEncode((UTCTime) object, (byte[]) target, offset);
    }

    @Override
    public int measure(Object object) {
        return nullableLength((UTCTime) object);
    }

    public int nullableLength(UTCTime object) {
        if (object == null) {
            return NullEncoder.FACTORY.measure(null);
        } else {
            byte[] octets = object.getEncoded();
            final int length = octets.length;
            int size = length + Header.headerSize(24, length);
            return size;
        }
    }

    public int nullableEncode(UTCTime object, byte[] target, int desti) {
        if (object == null) {
            return NullEncoder.FACTORY.score(null, target, desti);
        } else {
            // start precedes the header, so the return counts header and content.
            final int start = desti;
            byte[] octets = object.getEncoded();
            final int length = octets.length;
            desti += Header.writeHeader(TagClass.UNIVERSAL, object.immutable ? 24 : 23, false, length, target, desti);
            System.arraycopy(octets, 0, target, desti, length);
            return desti + length - start;
        }
    }

}
