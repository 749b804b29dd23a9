/*
 * Static helpers that hold one shared key encoder and one key-pair serializer, generate RSA key
 * pairs, and encode a single RSA key as a BitArray.
 */
package cert;

import app.codec.api.FullResolver;
import app.codec.io.ByteArrayWriter;
import bitset.BitArray;
import codec.wire.Serializer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAKey;

public class RsaKeys {

    public static final FullResolver keyEncoder = new RsaKeySizer();
    public static final Serializer keyPairCodec = new RsaKeyWriter(ByteArrayWriter.INSTANCE);

    /**
     * Returns null if the provider has no RSA generator or rejects the strength, because every
     * exception is swallowed.
     */
    public static KeyPair generateKeyPair(int strength) {
        KeyPair input = null;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(strength);
            input = generator.genKeyPair();
        } catch (Exception ex) {
        }
        return input;
    }

    public static BitArray encodeKey(RSAKey key) {
        // The array is sized exactly by measure and then filled from offset 0.
        byte[] bytes = new byte[keyEncoder.measure(key)];
        keyEncoder.score(key, bytes, 0);
        return new BitArray(bytes);
    }

}
