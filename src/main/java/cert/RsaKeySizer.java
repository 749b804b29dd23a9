/*
 * Supplies the body size and bytes of an RSA key to the TaggedEncoder base, using
 * BigIntegerEncoder for each of the two integers. sizeBody and encodeBody only cast to RSAKey, so
 * any other object fails with ClassCastException.
 */
package cert;

import ber.BigIntegerEncoder;
import ber.TaggedEncoder;

import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * Encodes an RSA key as its modulus followed by its public exponent
 * (for a public key) or its private exponent (for a private key).
 */
class RsaKeySizer extends TaggedEncoder {

    @Override
    protected int sizeBody(Object instance) {
        return sizeOf((RSAKey) instance);
    }

    @Override
    protected int encodeBody(Object instance, byte[] bytes, int start) {
        return writeTo((RSAKey) instance, bytes, start);
    }

    /**
     * The public key test comes first, so a key that implements both interfaces is sized with its
     * public exponent, and a key of neither kind measures 0. writeTo uses the same branch order,
     * so the bytes it writes match this size.
     */
    protected int sizeOf(RSAKey key) {
        return (key instanceof RSAPublicKey)
            ? BigIntegerEncoder.FACTORY.measure(key.getModulus())
            + BigIntegerEncoder.FACTORY.measure(((RSAPublicKey) key).getPublicExponent())
            : (key instanceof RSAPrivateKey)
            ? BigIntegerEncoder.FACTORY.measure(key.getModulus())
            + BigIntegerEncoder.FACTORY.measure(((RSAPrivateKey) key).getPrivateExponent())
            : 0;
    }

    protected int writeTo(RSAKey key, byte[] bytes, int start) {
        // The modulus is written first, and the exponent starts right after it at start + out.
        int out = BigIntegerEncoder.FACTORY.score(key.getModulus(), bytes, start);
        return (key instanceof RSAPublicKey)
            ? out + BigIntegerEncoder.FACTORY.score(
            ((RSAPublicKey) key).getPublicExponent(), bytes, start + out)
            : (key instanceof RSAPrivateKey)
            ? out + BigIntegerEncoder.FACTORY.score(
            ((RSAPrivateKey) key).getPrivateExponent(), bytes, start + out)
            : 0;
    }

}
