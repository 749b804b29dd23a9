/*
 * Writes a fixed three-octet universal BOOLEAN element: tag octet 1, length octet 1, then 0xFF or
 * 0, so measure never reads its argument.
 */
package ber;

import app.codec.api.FullResolver;

class BooleanFactory implements FullResolver {

    @Override
    public int score(Object object, Object target, int offset) {
        return encodeTagged((Boolean) object, (byte[]) target, offset);
    }

    @Override
    public int measure(Object object) {
        return taggedLength((Boolean) object);
    }

    public int taggedLength(Boolean object) {
        return 1 + 1 + 1;
    }

    public int encodeTagged(Boolean object, byte[] target, int desti) {
        target[desti++] = (byte) 1;
        target[desti++] = (byte) (1);
        // As in BooleanEncoder, only the Boolean.TRUE reference yields 0xFF.
        target[desti] = (byte) (object == Boolean.TRUE ? 0xFF : 0);
        return 1 + 1 + 1;
    }

}
