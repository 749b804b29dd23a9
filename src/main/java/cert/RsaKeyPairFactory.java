/*
 * Decodes an RSA key pair from a stream. A leading boolean, read through the BooleanDecoder, says
 * whether CRT values follow. nextReaders then hands the ChainedReader base either three or eight
 * byte-array readers, and buildResult turns their buffers into a KeyPair. The reader order is
 * modulus, public exponent, private exponent, then P, Q, both prime exponents and the coefficient,
 * which is the order RsaKeyWriter writes them, so the two must change together. buildKeyPair reads
 * the flag again, so the decoder must still hold it when the result is built.
 */
package cert;

import app.codec.io.ByteArrayReader;
import app.codec.io.ChainedReader;
import codec.wire.StreamDecoder;
import codec2.BooleanDecoder;
import stream.StreamLimitException;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

public class RsaKeyPairFactory extends ChainedReader {

    /**
     * One reader per key component, created lazily in nextReaders and kept for reuse, so each
     * holds the bytes of the most recent decode.
     */
    private ByteArrayReader modulus = null;
    private ByteArrayReader privateExponent = null;
    private ByteArrayReader publicExponent = null;
    private ByteArrayReader primeP = null;
    private ByteArrayReader primeQ = null;
    private ByteArrayReader exponentP = null;
    private ByteArrayReader exponentQ = null;
    private ByteArrayReader crtCoefficient = null;

    /**
     * Reader arrays for the no-CRT and CRT layouts; the CRT array shares its first three readers
     * with the no-CRT one.
     */
    private ByteArrayReader[] publicFields = null;
    private ByteArrayReader[] allFields = null;

    private final BooleanDecoder source;

    @Override
    protected Object buildResult() {
        return buildKeyPair();
    }

    private RsaKeyPairFactory(BooleanDecoder decoder) {
        super(decoder);
        this.source = decoder;
    }

    public RsaKeyPairFactory() {
        this(new BooleanDecoder());
    }

    /**
     * Readers are returned only on the first call, and only if a flag was decoded; otherwise the
     * result is null. Example: a false flag gives three readers and a true flag gives eight.
     */
    @Override
    protected StreamDecoder[] nextReaders(boolean isFirstCall) {
        if (isFirstCall) {
            Boolean hasCrt = source.getBoolean();
            if (hasCrt != null) {
                // The three shared readers are built once; the CRT branch below puts them into its
                // own array, so this must run first.
                if (publicFields == null) {
                    modulus = new ByteArrayReader();
                    privateExponent = new ByteArrayReader();
                    publicExponent = new ByteArrayReader();
                    publicFields = new ByteArrayReader[] { modulus, publicExponent, privateExponent };
                }
                if (!hasCrt.booleanValue()) {
                    return publicFields;
                } else {
                    if (allFields == null) {
                        primeP = new ByteArrayReader();
                        primeQ = new ByteArrayReader();
                        exponentP = new ByteArrayReader();
                        exponentQ = new ByteArrayReader();
                        crtCoefficient = new ByteArrayReader();
                        allFields = new ByteArrayReader[] { modulus, publicExponent, privateExponent,
                            primeP, primeQ, exponentP, exponentQ, crtCoefficient
                        };
                    }
                    return allFields;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when no flag was decoded. Bytes are read as big-endian two's complement, which
     * matches BigInteger.toByteArray on the writing side. The public key always comes from the
     * modulus and public exponent, and the flag picks a plain or a CRT spec for the private key.
     */
    protected KeyPair buildKeyPair() {
        KeyPair result;
        Boolean hasCrt = source.getBoolean();
        if (hasCrt == null) {
            return null;
        }

        try {
            BigInteger modulus = new BigInteger(this.modulus.getBuffer());
            if (!hasCrt.booleanValue()) {
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                result = new KeyPair(
                    keyFactory.generatePublic(
                        new RSAPublicKeySpec(modulus, new BigInteger(publicExponent.getBuffer()))
                    ),
                    keyFactory.generatePrivate(
                        new RSAPrivateKeySpec(modulus, new BigInteger(privateExponent.getBuffer()))
                    ));
            } else {
                BigInteger publicExponent = new BigInteger(this.publicExponent.getBuffer());
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                result = new KeyPair(
                    keyFactory.generatePublic(
                        new RSAPublicKeySpec(modulus, publicExponent)
                    ),
                    keyFactory.generatePrivate(
                        new RSAPrivateCrtKeySpec(
                            modulus,
                            publicExponent,
                            new BigInteger(privateExponent.getBuffer()),
                            new BigInteger(primeP.getBuffer()),
                            new BigInteger(primeQ.getBuffer()),
                            new BigInteger(exponentP.getBuffer()),
                            new BigInteger(exponentQ.getBuffer()),
                            new BigInteger(crtCoefficient.getBuffer())
                        )
                    )
                );
            }
        } catch (Exception ex) {
            // Any failure, from an unknown algorithm to an invalid key spec, surfaces as
            // StreamLimitException, and the original cause is not kept.
            throw new StreamLimitException();
        }
        return result;
    }
}
