/*
 * Writes the fixed two-octet universal NULL element, tag octet 5 and length octet 0, ignoring its
 * argument. ObjectArrayEncoder, BitStringFactory and OctetStringFactory call it with null to
 * encode missing values.
 */
package ber;

import app.codec.api.FullResolver;

class NullFactory implements FullResolver {

    @Override
    public int score(Object object, Object target, int offset) {
        return encodeTagged((Void) object, (byte[]) target, offset);
    }

    @Override
    public int measure(Object object) {
        return taggedLength((Void) object);
    }

    public int taggedLength(Void nil) {
        return 1 + 1;
    }

    public int encodeTagged(Void nil, byte[] target, int desti) {
        target[desti++] = (byte) 5;
        target[desti++] = (byte) (0);
        return 1 + 1;
    }

}
