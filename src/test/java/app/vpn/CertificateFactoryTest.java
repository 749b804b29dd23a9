package app.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import app.asset.InternalFileStore;
import cert.RsaKeyPairFactory;
import cert.RsaKeys;
import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Date;
import javax.net.ssl.X509KeyManager;
import net.prinemex.IpAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SSTP server's self-signed certificate, from the key TunnelService keeps as "ck". */
@RunWith(RobolectricTestRunner.class)
public class CertificateFactoryTest {

    @Test
    public void selfSignedCertificateForAnAddress() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        KeyPair generated = RsaKeys.generateKeyPair(1024);
        new InternalFileStore(context, "cfg_svc").put("ck", RsaKeys.keyPairCodec, generated);
        KeyPair keyPair = (KeyPair) new InternalFileStore(context, "cfg_svc").get("ck", new RsaKeyPairFactory());
        assertEquals(generated.getPublic(), keyPair.getPublic());
        assertArrayEquals(generated.getPrivate().getEncoded(), keyPair.getPrivate().getEncoded());

        CertificateFactory factory = new CertificateFactory(keyPair);
        CertificateBundle bundle = factory.getCertificate(IpAddress.parse("192.168.49.1"));
        assertSame(bundle, factory.getCertificate(IpAddress.parse("192.168.49.1")));

        X509Certificate cert = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(bundle.certificates[0]));
        cert.verify(keyPair.getPublic());
        assertEquals(cert.getIssuerX500Principal(), cert.getSubjectX500Principal());
        String subject = cert.getSubjectX500Principal().getName();
        assertTrue(subject, subject.contains("CN=192.168.49.1"));
        assertTrue(subject, subject.contains("C=DE"));
        assertEquals(Date.from(Instant.parse("2018-07-14T05:21:08Z")), cert.getNotBefore());
        assertEquals(Date.from(Instant.parse("2038-07-13T05:21:08Z")), cert.getNotAfter());
        assertEquals("SHA256withRSA", cert.getSigAlgName());
        assertEquals(-1, cert.getBasicConstraints());

        X509Certificate served = ((X509KeyManager) bundle.keyManagers[0]).getCertificateChain("192.168.49.1")[0];
        assertArrayEquals(cert.getEncoded(), served.getEncoded());
        served.verify(keyPair.getPublic());
        try {
            served.verify(RsaKeys.generateKeyPair(1024).getPublic());
            fail("verified with a key that did not sign it");
        } catch (SignatureException expected) {
        }
    }
}
