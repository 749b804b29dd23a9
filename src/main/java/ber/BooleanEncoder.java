/*
 * Encodes a Boolean body as a single octet, 0xFF for true and 0 otherwise, and reports a body
 * length of 1 without looking at the value.
 */
package ber;

import app.codec.api.FullResolver;

public class BooleanEncoder extends AbstractEncoder {

    public static final FullResolver FACTORY = new BooleanFactory();

    protected BooleanEncoder() {
        super(1, false);
    }

    @Override
    protected int sizeBody(Object object) {
        return contentLength((Boolean) object);
    }

    protected int contentLength(Boolean object) {
        return 1;
    }

    @Override
    protected int encodeBody(Object object, byte[] target, int desti) {
        return encodeBoolean((Boolean) object, target, desti);
    }

    protected int encodeBoolean(Boolean object, byte[] target, int desti) {
        // The comparison is by reference to Boolean.TRUE; any other reference, null included,
        // writes 0.
        target[desti] = (byte) (object == Boolean.TRUE ? 0xFF : 0);
        return 1;
    }

}
