/*
 * Signs a certificate by storing the chosen algorithm in it, encoding it, signing those bytes with
 * the private key and saving the result as its signature; any exception gives false.
 */
package cert;

import bitset.BitArray;
import cert2.Certificate;
import codec.schema.ProtoMessageCodec;
import signature.SignatureAlgorithm;

import java.security.PrivateKey;
import java.security.Signature;

public class RsaSigner {

    public static boolean sign(Certificate cert, PrivateKey privateKey) {
        // Reuses the algorithm already held in publicKeyInfo.
        return sign(cert, cert.publicKeyInfo, privateKey);
    }

    public static boolean sign(Certificate cert, SignatureAlgorithm algorithm, PrivateKey privateKey) {
        boolean input = false;
        try {
            Signature signature = Signature.getInstance(algorithm.description);
            signature.initSign(privateKey);
            // Set before encoding, so the signed bytes include the algorithm.
            cert.publicKeyInfo = algorithm;
            byte[] bytes = new byte[ProtoMessageCodec.CODEC.measure(cert)];
            ProtoMessageCodec.CODEC.score(cert, bytes, 0);
            signature.update(bytes);
            byte[] sig = signature.sign();

            cert.signature = new BitArray(sig);

            input = true;
        } catch (Exception ex) {
        }
        // False after any exception, even though publicKeyInfo may already be changed.
        return input;
    }

}
