/*
 * Encodes nothing: it reports a size of zero and writes no bytes, for objects whose parameters are
 * left out.
 */
package encoding;

import app.codec.api.FullResolver;

class EmptyCodec implements FullResolver {
    @Override
    public int score(
            final Object object,
            final Object result,
            final int    offset) {
        // Casts and forwards to the typed overload; a value of another type throws
        // ClassCastException.
        return score((Asn1Object) object, (byte[]) result, offset);
    }

    @Override
    public int measure(final Object object) {
        return measure((Asn1Object) object);
    }

    public int measure(final Asn1Object object) {
        return 0;
    }

    public int score(
            final Asn1Object object,
            final byte[]     result,
            final int        offset) {
        return 0;
    }
}
