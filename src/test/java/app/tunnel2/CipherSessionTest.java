package app.tunnel2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static testing.Ipv4.*;

import app.config.Config;
import app.link.Link;
import app.runtime.Scheduler;
import firewall.ChannelFactory;
import firewall.NetworkContext;
import firewall.TcpChannelFactory;
import hdlc.HdlcCodec;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.concurrent.TimeUnit;
import net.pelvito.Dispatcher;
import net.prinemex.Address;
import net.zennedor.ClientSocket;
import testing.Listener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import ratelimit.UsageMeter;

/** The PPP server session (8823) fed HDLC frames as a PPP peer sends them. */
public class CipherSessionTest {
    static final Address CLIENT = new Address(0xc0a8ea64), GATEWAY = new Address(0xc0a8ea01);
    final Dispatcher dispatcher = new Dispatcher(System::currentTimeMillis, "NIO", 0, 0, true, new UsageMeter(1000)).start();
    final InetSocketAddress[] address = new InetSocketAddress[1];
    Listener server;
    final Deque<byte[]> frames = new ArrayDeque<>();
    final HdlcCodec peer = new HdlcCodec((array, off, len) -> frames.add(Arrays.copyOfRange(array, off, off + len)));
    Socket socket;
    InputStream in;
    OutputStream out;

    public CipherSessionTest() throws IOException {
    }

    @Before
    public void start() throws Exception {
        server = Listener.open(dispatcher, channel -> {
            CipherSession session = new CipherSession(dispatcher, "123", 0xc0a8ea64, 0xc0a8ea01, 0xc0a8ea01, null,
                    System::currentTimeMillis, Scheduler.DEFAULT, (src, sp, dst, dp, flags) -> null,
                    (packet, consumer) -> 0, new Link("test", System::currentTimeMillis), 131072, "test", new Config(), new app.auth.AuthResolver() {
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
            };
            ClientSocket s = new ClientSocket(channel);
            s.setHandler(session);
            dispatcher.submit(s);
        });
        address[0] = server.address();
        open();
    }

    /** A peer of another PPP server, as the running service's. */
    public static CipherSessionTest peerOf(InetSocketAddress other) throws IOException {
        CipherSessionTest peer = new CipherSessionTest();
        peer.address[0] = other;
        peer.open();
        return peer;
    }

    void open() throws IOException {
        socket = new Socket(address[0].getAddress(), address[0].getPort());
        socket.setSoTimeout(10000);
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    @After
    public void stop() throws IOException {
        socket.close();
        if (server != null) server.close();
        dispatcher.stop();
    }

    public void send(int protocol, byte... packet) throws IOException {
        byte[] frame = new byte[2 + packet.length];
        frame[0] = (byte) (protocol >> 8);
        frame[1] = (byte) protocol;
        System.arraycopy(packet, 0, frame, 2, packet.length);
        byte[] wire = new byte[2 * frame.length + 16];
        out.write(wire, 0, peer.encodeFrame(frame, 0, frame.length, wire, 0));
    }

    /** The next frame of the protocol, without its protocol field. */
    public byte[] next(int protocol) throws IOException {
        byte[] buffer = new byte[4096];
        while (true) {
            while (!frames.isEmpty()) {
                byte[] f = frames.poll();
                if (((f[0] & 0xFF) << 8 | f[1] & 0xFF) == protocol) return Arrays.copyOfRange(f, 2, f.length);
            }
            int n = in.read(buffer);
            if (n < 0) throw new IOException("closed");
            peer.decodeInput(buffer, 0, n);
        }
    }

    public static byte[] packet(int code, int id, byte... data) {
        byte[] p = new byte[4 + data.length];
        p[0] = (byte) code;
        p[1] = (byte) id;
        p[2] = (byte) (p.length >> 8);
        p[3] = (byte) p.length;
        System.arraycopy(data, 0, p, 4, data.length);
        return p;
    }

    @Test(timeout = 30000)
    public void lcpPapIpcpThenPingAndEcho() throws Exception {
        send(0xC021, packet(1, 1, (byte) 1, (byte) 4, (byte) 0x05, (byte) 0xDC, (byte) 5, (byte) 6, (byte) 1, (byte) 2, (byte) 3, (byte) 4));
        byte[] request = next(0xC021);
        assertEquals("the server's own Configure-Request", 1, request[0]);
        assertArrayEquals("it asks for PAP", new byte[] {3, 4, (byte) 0xC0, 0x23}, Arrays.copyOfRange(request, 4, request.length));
        byte[] ack = next(0xC021);
        assertEquals(2, ack[0]);
        assertEquals(1, ack[1]);
        request[0] = 2;
        send(0xC021, request);

        send(0xC023, packet(1, 7, (byte) 3, (byte) 'b', (byte) 'o', (byte) 'b', (byte) 3, (byte) '9', (byte) '9', (byte) '9'));
        assertEquals("a wrong password is refused", 3, next(0xC023)[0]);
        send(0xC023, packet(1, 8, (byte) 3, (byte) 'b', (byte) 'o', (byte) 'b', (byte) 3, (byte) '1', (byte) '2', (byte) '3'));
        assertEquals("the profile is the password", 2, next(0xC023)[0]);

        send(0x8021, packet(1, 1, (byte) 3, (byte) 6, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 129, (byte) 6, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
        byte[] nak = next(0x8021);
        assertEquals(3, nak[0]);
        assertArrayEquals(new byte[] {3, 6, (byte) 192, (byte) 168, (byte) 234, 100, (byte) 129, 6, (byte) 192, (byte) 168, (byte) 234, 1},
                Arrays.copyOfRange(nak, 4, nak.length));
        byte[] agreed = Arrays.copyOfRange(nak, 4, nak.length);
        send(0x8021, packet(1, 2, agreed));
        byte[] ipcpRequest = next(0x8021);
        assertEquals(1, ipcpRequest[0]);
        assertArrayEquals(new byte[] {3, 6, (byte) 192, (byte) 168, (byte) 234, 1}, Arrays.copyOfRange(ipcpRequest, 4, ipcpRequest.length));
        assertEquals(2, next(0x8021)[0]);

        byte[] icmp = {8, 0, 0, 0, 0x12, 0x34, 0, 1, 'p', 'p', 'p'};
        int c = ~sum(icmp, 0, icmp.length, 0) & 0xFFFF;
        icmp[2] = (byte) (c >> 8);
        icmp[3] = (byte) c;
        send(0x0021, ip(CLIENT, GATEWAY, 1, icmp));
        byte[] reply = checked(next(0x0021));
        assertEquals(GATEWAY, new Address(reply, 12));
        assertEquals("echo reply", 0, reply[20]);

        send(0xC021, packet(9, 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 'h', (byte) 'i'));
        byte[] echo = next(0xC021);
        assertEquals("Echo-Reply", 10, echo[0]);
        assertEquals(5, echo[1]);
    }
}
