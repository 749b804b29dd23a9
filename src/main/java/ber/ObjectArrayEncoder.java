/*
 * Encodes an Object[] as the content of an element with tag number 17 and the flag true,
 * concatenating each element's encoding from one StrictResolver in array order. Sizing sums
 * measure over the elements and encoding calls score at a running offset. Both must treat null
 * elements alike for the measured size to match the bytes written.
 */
package ber;

import app.codec.api.StrictResolver;

public class ObjectArrayEncoder extends AbstractEncoder {

    private final StrictResolver elementEncoder;

    private final NullHandling nullPolicy;

    public ObjectArrayEncoder(StrictResolver elementEncoder) {
        super(17, true);
        this.elementEncoder = elementEncoder;
        // The policy is fixed to DROP, so as constructed, nulls add neither length nor bytes.
        this.nullPolicy = NullHandling.DROP;
    }

    @Override
    protected int sizeBody(Object object) {
        return elementsLength((Object[]) object);
    }

    protected int elementsLength(Object[] elements) {
        int sum = 0;
        switch (nullPolicy) {
            case AS_NULL:
                for (Object element : elements) {
                    if (element != null) {
                        sum += elementEncoder.measure(element);
                    } else {
                        // A null counts as a two-octet NULL element, the same NullEncoder.FACTORY
                        // output that encoding writes.
                        sum += NullEncoder.FACTORY.measure(null);
                    }
                }
                break;
            case ERROR:
                for (Object element : elements) {
                    if (element != null) {
                        sum += elementEncoder.measure(element);
                    } else {
                        // ERROR rejects nulls only while measuring; encoding under ERROR takes the
                        // skipping branch, so only a size computed first surfaces the exception.
                        throw new NullPointerException();
                    }
                }
                break;
            case DROP:
            default:
                for (Object element : elements) {
                    if (element != null) {
                        sum += elementEncoder.measure(element);
                    }
                }
                break;
        }
        return sum;

    }

    @Override
    protected int encodeBody(Object object, byte[] target, int desti) {
        return encodeElements((Object[]) object, target, desti);
    }

    protected int encodeElements(Object[] elements, byte[] target, int desti) {
        final int saved = desti;
        int i = 0, len = elements.length;
        if (nullPolicy == NullHandling.AS_NULL) {
            for (i = 0; i < len; i++) {
                if (elements[i] != null) {
                    // Each score result advances desti, so the next element starts right after the
                    // previous one's last octet.
                    desti += elementEncoder.score(elements[i], target, desti);
                } else {
                    desti += NullEncoder.FACTORY.score(null, target, desti);
                }
            }
        } else {
            for (i = 0; i < len; i++) {
                if (elements[i] != null) {
                    desti += elementEncoder.score(elements[i], target, desti);
                }
            }
        }
        return desti - saved;
    }
}
