/*
 * Serializes a KeyPair as a boolean CRT flag followed by three or eight byte arrays written
 * through ByteArrayWriter. The two writeKeyPair overloads produce the same layout, one to an
 * OutputStream and one to a ByteSinkWriter. RsaKeyPairFactory reads the values back in exactly
 * this order, so any change must be made in all three places. writeNonNull, from NullableWriter,
 * is the entry point for non-null values, and the constructor only passes the next serializer to
 * the base.
 */
package cert;

import app.codec.io.ByteArrayWriter;
import app.codec.io.NullableWriter;
import app.stream.api.ByteSinkWriter;
import codec.wire.Serializer;
import codec2.BooleanSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

class RsaKeyWriter extends NullableWriter {

    @Override
    protected void writeNonNull(Object instance, ByteSinkWriter output) {
        writeKeyPair((KeyPair)instance, output);
    }

    @Override
    protected void writeNonNull(Object instance, OutputStream output) throws IOException {
        writeKeyPair((KeyPair)instance, output);
    }

    RsaKeyWriter(Serializer next) {
        super(next);
    }

    /**
     * Throws IllegalArgumentException unless the private key is an RSAPrivateKey and the public
     * key an RSAPublicKey; a null key also fails this instanceof test. Each BigInteger is written
     * with toByteArray, which gives big-endian two's complement with a sign byte where needed, the
     * form BigInteger(byte[]) reads back.
     */
    protected void writeKeyPair(KeyPair keyPair, OutputStream output) throws IOException {
        // Check for supported key classes and get the parts:
        PrivateKey privateKey = keyPair.getPrivate();
        PublicKey publicKey = keyPair.getPublic();
        if (!(privateKey instanceof RSAPrivateKey) || !(publicKey instanceof RSAPublicKey))
            throw new IllegalArgumentException();

        // With CRT:
        if (privateKey instanceof RSAPrivateCrtKey) {
            // In the CRT case every value, modulus and public exponent included, comes from the
            // private key; the public key is only type-checked.
            RSAPrivateCrtKey crtPrivateKey = (RSAPrivateCrtKey) privateKey;
            BooleanSerializer.INSTANCE.encode(Boolean.TRUE, output);
            ByteArrayWriter.INSTANCE.writeBytes(crtPrivateKey.getModulus().toByteArray(), output);
            ByteArrayWriter.INSTANCE.writeBytes(crtPrivateKey.getPublicExponent().toByteArray(), output);
            ByteArrayWriter.INSTANCE.writeBytes(crtPrivateKey.getPrivateExponent().toByteArray(), output);
            ByteArrayWriter.INSTANCE.writeBytes(crtPrivateKey.getPrimeP().toByteArray(), output);
            ByteArrayWriter.INSTANCE.writeBytes(crtPrivateKey.getPrimeQ().toByteArray(), output);
            ByteArrayWriter.INSTANCE.writeBytes(crtPrivateKey.getPrimeExponentP().toByteArray(), output);
            ByteArrayWriter.INSTANCE.writeBytes(crtPrivateKey.getPrimeExponentQ().toByteArray(), output);
            ByteArrayWriter.INSTANCE.writeBytes(crtPrivateKey.getCrtCoefficient().toByteArray(), output);
        } else {
            // No CRT:
            BooleanSerializer.INSTANCE.encode(Boolean.FALSE, output);
            // Without CRT, three values follow the false flag: the modulus and private exponent
            // come from the private key and the public exponent from the public key.
            ByteArrayWriter.INSTANCE.writeBytes(((RSAKey) privateKey).getModulus().toByteArray(), output);
            ByteArrayWriter.INSTANCE.writeBytes(((RSAPublicKey) publicKey).getPublicExponent().toByteArray(), output);
            ByteArrayWriter.INSTANCE.writeBytes(((RSAPrivateKey) privateKey).getPrivateExponent().toByteArray(), output);
        }
    }

    /**
     * Same checks and layout as the OutputStream overload, but writing to a ByteSinkWriter; the
     * two must be kept in step.
     */
    protected void writeKeyPair(KeyPair keyPair, ByteSinkWriter output) {
        // Check for supported key classes and get the parts:
        PrivateKey privateKey = keyPair.getPrivate();
        PublicKey publicKey = keyPair.getPublic();
        if (!(privateKey instanceof RSAPrivateKey) || !(publicKey instanceof RSAPublicKey))
            throw new IllegalArgumentException();

        // With CRT:
        if (privateKey instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey crtPrivateKey = (RSAPrivateCrtKey) privateKey;
            BooleanSerializer.INSTANCE.encode(Boolean.TRUE, output);
            ByteArrayWriter.INSTANCE.writeBytes(crtPrivateKey.getModulus().toByteArray(), output);
            ByteArrayWriter.INSTANCE.writeBytes(crtPrivateKey.getPublicExponent().toByteArray(), output);
            ByteArrayWriter.INSTANCE.writeBytes(crtPrivateKey.getPrivateExponent().toByteArray(), output);
            ByteArrayWriter.INSTANCE.writeBytes(crtPrivateKey.getPrimeP().toByteArray(), output);
            ByteArrayWriter.INSTANCE.writeBytes(crtPrivateKey.getPrimeQ().toByteArray(), output);
            ByteArrayWriter.INSTANCE.writeBytes(crtPrivateKey.getPrimeExponentP().toByteArray(), output);
            ByteArrayWriter.INSTANCE.writeBytes(crtPrivateKey.getPrimeExponentQ().toByteArray(), output);
            ByteArrayWriter.INSTANCE.writeBytes(crtPrivateKey.getCrtCoefficient().toByteArray(), output);
        } else {
            // No CRT:
            BooleanSerializer.INSTANCE.encode(Boolean.FALSE, output);
            ByteArrayWriter.INSTANCE.writeBytes(((RSAKey) privateKey).getModulus().toByteArray(), output);
            ByteArrayWriter.INSTANCE.writeBytes(((RSAPublicKey) publicKey).getPublicExponent().toByteArray(), output);
            ByteArrayWriter.INSTANCE.writeBytes(((RSAPrivateKey) privateKey).getPrivateExponent().toByteArray(), output);
        }
    }

}
