/*
 * Builds one signed certificate for each IpAddress and caches it, and every certificate uses the
 * single RSA key pair given at construction. getCertificate makes an 8-byte serial number from a
 * SHA-1 digest of the public modulus and the name. It then adds the subject attributes and a
 * non-CA basic-constraints extension, signs with the private key and encodes the result. The
 * encoded certificate is wrapped both as armored text and inside a key manager. Results stay in an
 * unsynchronized HashMap keyed by the name, so later calls with an equal name return the same
 * bundle.
 */
package app.vpn;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.interfaces.RSAKey;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;

import armor.ArmorEncoder;
import asn1.UTCTime;
import cert.RsaKeys;
import cert.RsaSigner;
import cert.SingleKeyManager;
import cert.X509CertImpl;
import cert2.Certificate;
import cert2.CertVersion;
import caltaren.BasicConstraints;
import codec.schema.UnknownFieldsCodec;
import crypto.sha1.Sha1Digest;
import email.EmailAddress;
import name.CommonName;
import name.CountryName;
import name.LocalityName;
import name.OrganizationName;
import name.OrganizationalUnitName;
import net.prinemex.IpAddress;
import rsa.RsaEncryption;
import signature.Sha256WithRsa;

public class CertificateFactory {
    /**
     * Keyed by IpAddress, so lookups depend on its equals and hashCode; no entry is ever removed.
     */
    private final Map cache;
    private final KeyPair keyPair;

    public CertificateFactory(KeyPair keyPair) {
        this.cache = new HashMap();
        this.keyPair = keyPair;
    }

    public CertificateBundle getCertificate(IpAddress name) {
        CertificateBundle cached = (CertificateBundle) cache.get(name);

        if (cached == null) {
            byte[] serialNumber = new byte[8];
            Sha1Digest digest = new Sha1Digest();
            digest.update(((RSAKey) keyPair.getPublic()).getModulus().toByteArray());
            digest.update(name.toString().getBytes());
            byte[] res = digest.digest();
            int i = 0;

            // skip leading zero bytes of the digest for the serial number
            while (i < res.length - serialNumber.length && res[i] == 0) {
                ++i;
            }

            // The loop stops at res.length - 8 at the latest, so this 8-byte copy stays inside the
            // 20-byte digest and i is between 0 and 12. Example: a digest starting 00 00 3F gives
            // i = 2, and the serial starts with 3F.
            System.arraycopy(res, i, serialNumber, 0, serialNumber.length);
            // Signum 1 keeps the serial non-negative even when the first copied byte has its top
            // bit set.
            Certificate cert = new Certificate(true, CertVersion.V3, new BigInteger(1, serialNumber),
                    new UTCTime(2018, 7, 14, 5, 21, 8),
                    new UTCTime(2038, 7, 13, 5, 21, 8),
                    RsaEncryption.INSTANCE, RsaKeys.encodeKey((RSAKey) keyPair.getPublic()), Sha256WithRsa.INSTANCE);
            cert.addAttributes(new CommonName(name.toString()));
            cert.addAttributes(new OrganizationalUnitName("ExampleUnit"));
            cert.addAttributes(new OrganizationName("ExampleOrg"));
            cert.addAttributes(new LocalityName("Exampletown"));
            cert.addAttributes(new CountryName("DE"));
            cert.addAttributes(new EmailAddress("contact@example-org.example"));
            cert.addExtension(new BasicConstraints(false));
            // Signing comes after all attributes and the extension are added, so they are already
            // present when the certificate is signed.
            RsaSigner.sign(cert, keyPair.getPrivate());
            // measure returns the encoded length, so the buffer is exactly big enough for score to
            // write from offset 0.
            byte[] certData = new byte[UnknownFieldsCodec.CODEC.measure(cert)];
            UnknownFieldsCodec.CODEC.score(cert, certData, 0);
            cached = new CertificateBundle(new byte[][]{ArmorEncoder.encodeArmor("CERTIFICATE", certData)},
                    new KeyManager[]{new SingleKeyManager(name.toString(), keyPair.getPrivate(),
                            new X509CertImpl(cert, keyPair.getPublic()))});

            cache.put(name, cached);
        }

        return cached;
    }
}
