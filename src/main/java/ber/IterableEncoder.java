/*
 * Encodes an iterable as a constructed element whose body is each item's encoding from
 * elementCodec, placed back to back. sizeBody and encodeBody walk the iterable separately. It must
 * yield the same items both times, or the length already written in the header won't match the
 * body.
 */
package ber;

import app.codec.api.StrictResolver;
import asn1.TagClass;

public class IterableEncoder extends AbstractEncoder {
    private final StrictResolver elementCodec;
    private final NullPolicy nullPolicy;

    @Override
    protected int sizeBody(Object v) {
        return sizeItems((Iterable) v);
    }

    @Override
    protected int encodeBody(Object v, byte[] b, int offset) {
        return encodeItems((Iterable) v, b, offset);
    }

    public IterableEncoder(StrictResolver e) {
        super(16, true);
        elementCodec = e;
        // Both constructors fix the policy to DROP, so null items are skipped in size and output
        // alike.
        nullPolicy = NullPolicy.DROP;
    }

    public IterableEncoder(TagClass c, int t, boolean p, StrictResolver e) {
        // Tag 16 becomes the inner universal tag; t of class c is the outer tag, or the only tag
        // when p is true.
        super(16, true, c, t, p);
        elementCodec = e;
        nullPolicy = NullPolicy.DROP;
    }

    protected int sizeItems(Iterable i) {
        int l = 0;

        switch (nullPolicy) {
            case DROP:
                for (Object item : i) if (item != null) l += elementCodec.measure(item);
                break;
            case AS_NULL:
                for (Object item : i) if (item != null) l += elementCodec.measure(item);
                else l += NullEncoder.FACTORY.measure(null);
                break;
            default:
                for (Object item : i) {
                    if (item == null) throw new NullPointerException();
                    l += elementCodec.measure(item);
                }
        }
        return l;
    }

    protected int encodeItems(Iterable i, byte[] b, int offset) {
        int l = 0;
        if (nullPolicy == NullPolicy.AS_NULL) {
            for (Object item : i) {
                if (item != null) l += elementCodec.score(item, b, offset + l);
                else l += NullEncoder.FACTORY.score(null, b, offset + l);
            }
            return l;
        }

        for (Object item : i) if (item != null) l += elementCodec.score(item, b, offset + l);
        return l;
    }
}
