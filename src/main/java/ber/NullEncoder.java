/*
 * Gives a Null value an empty body: sizing and encoding ignore the argument, return 0 and leave
 * target unchanged, while FACTORY writes the full two-octet element with tag 5.
 */
package ber;

import app.codec.api.FullResolver;

public class NullEncoder extends AbstractEncoder {

    public static final FullResolver FACTORY = new NullFactory();

    protected NullEncoder() {
        super(5, false);
    }

    @Override
    protected int sizeBody(Object object) {
        return contentLength((Void) object);
    }

    protected int contentLength(Void nil) {
        return 0;
    }

    @Override
    protected int encodeBody(Object object, byte[] target, int desti) {
        return encodeNull((Void) object, target, desti);
    }

    protected int encodeNull(Void nil, byte[] target, int desti) {
        return 0;
    }

}
