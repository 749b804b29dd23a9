package app.tunnel2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static app.stats.StatsHttpHandlerTest.until;
import static org.junit.Assert.assertTrue;

import app.config.Config;
import app.link.Link;
import app.runtime.Scheduler;
import app.vpn.CertificateBundle;
import app.vpn.CertificateFactory;
import cert.RsaKeys;
import firewall.ChannelFactory;
import firewall.NetworkContext;
import firewall.TcpChannelFactory;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import net.pelvito.Dispatcher;
import net.prinemex.IpAddress;
import net.ralmero.SslConnection;
import net.zennedor.ClientSocket;
import org.junit.After;
import org.junit.Test;
import ratelimit.UsageMeter;
import testing.Listener;

/** SSTP (8822): the TLS server with the generated certificate, SSTP inside, PPP inside that. */
public class CipherStreamSessionTest {
    static final byte[] CALL_CONNECT_REQUEST = {0x10, 0x01, 0x00, 0x0e, 0x00, 0x01, 0x00, 0x01, 0x00, 0x01, 0x00, 0x06, 0x00, 0x01};
    final Dispatcher dispatcher = new Dispatcher(System::currentTimeMillis, "NIO", 0, 0, true, new UsageMeter(1000)).start();
    final CertificateBundle bundle = new CertificateFactory(RsaKeys.generateKeyPair(1024)).getCertificate(IpAddress.parse("127.0.0.1"));
    final Listener server = Listener.open(dispatcher, channel -> {
        try {
            SslConnection tls = new SslConnection(dispatcher, "TLS", bundle.keyManagers, null, null, 0, false, true);
            tls.setHandler(new CipherStreamSession("ExampleServer", dispatcher, "123", 0xc0a8ea64, 0xc0a8ea01, 0xc0a8ea01, null,
                    System::currentTimeMillis, Scheduler.DEFAULT, (src, sp, dst, dp, flags) -> null, (packet, consumer) -> 0,
                    new Link("test", System::currentTimeMillis), 131072, "test", new Config(), new app.auth.AuthResolver() {
                        public app.storage.Storage openStorage(String user) {
                            return null;
                        }

                        public int resolve(String user) {
                            return 1;
                        }
                    }) {
                protected ChannelFactory createHandler(NetworkContext context) {
                    return new TcpChannelFactory(context, 0xc0a8ea64, 0xc0a8ea01);
                }
            });
            ClientSocket socket = new ClientSocket(channel);
            socket.setHandler(tls);
            dispatcher.submit(socket);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    });

    public CipherStreamSessionTest() throws Exception {
    }

    @After
    public void stop() {
        server.close();
        dispatcher.stop();
    }

    SSLSocket connect() throws Exception {
        return connect(bundle.certificates[0], server.address());
    }

    /** A TLS client that trusts only the given certificate, as a user's device does once it took it. */
    public static SSLSocket connect(byte[] certificate, InetSocketAddress address) throws Exception {
        X509Certificate cert = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate));
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("phone", cert);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(address.getAddress(), address.getPort());
        socket.setSoTimeout(10000);
        socket.startHandshake();
        assertEquals(cert, socket.getSession().getPeerCertificates()[0]);
        return socket;
    }

    @Test(timeout = 60000)
    public void sstpCarriesPpp() throws Exception {
        try (SSLSocket socket = connect()) {
            assertTrue(carriesPpp(socket).contains("Server: ExampleServer"));
        }
    }

    /** Opens an SSTP call and sends LCP in it: the call is acknowledged and LCP answered. Returns the HTTP head. */
    public static String carriesPpp(SSLSocket socket) throws Exception {
        OutputStream out = socket.getOutputStream();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        out.write(("SSTP_DUPLEX_POST /sra_{BA195980-CD49-458b-9E23-C84EE0ADCD75}/ HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                + "SSTPCORRELATIONID: {1}\r\nContent-Length: 18446744073709551615\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        String head = until(in, "\r\n\r\n");
        assertTrue(head, head.startsWith("HTTP/1.1 200 OK"));

        out.write(CALL_CONNECT_REQUEST);
        byte[] ack = new byte[48];
        in.readFully(ack);
        assertArrayEquals("Call-Connect-Ack", new byte[] {0x10, 0x01, 0x00, 0x30, 0x00, 0x02}, Arrays.copyOf(ack, 6));

        byte[] lcp = {0x10, 0x00, 0x00, 18, (byte) 0xFF, 0x03, (byte) 0xC0, 0x21, 1, 1, 0, 10, 5, 6, 1, 2, 3, 4};
        out.write(lcp);
        byte[] header = new byte[4];
        in.readFully(header);
        assertEquals("an SSTP data packet", 0x10, header[0]);
        assertEquals(0x00, header[1]);
        byte[] packet = new byte[((header[2] & 0x0F) << 8 | header[3] & 0xFF) - 4];
        in.readFully(packet);
        assertArrayEquals(new byte[] {(byte) 0xFF, 0x03, (byte) 0xC0, 0x21, 1}, Arrays.copyOf(packet, 5));
        return head;
    }

    @Test(timeout = 60000)
    public void otherRequestsAreRefused() throws Exception {
        try (SSLSocket socket = connect()) {
            socket.getOutputStream().write("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            assertTrue(until(socket.getInputStream(), "\r\n\r\n").startsWith("HTTP/1.1 400 Bad Request"));
        }
    }
}
