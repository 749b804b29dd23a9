package frame.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.link.TimerWheel;
import app.window.MatchResult;
import app.window.WindowBuffer;
import frame.session.SessionEncoder;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import net.fentarel.FairScheduler;
import net.pelvito.Dispatcher;
import net.pelvito.TimedTask;
import net.prinemex.Address;
import net.zennedor.ClientSocket;
import org.junit.After;
import org.junit.Test;
import portforward.ForwardSession;
import ratelimit.UsageMeter;

/**
 * The user-space TCP stack fed with the client's IPv4 packets, its flows bridged to real
 * sockets and its output framed by the session encoder, the way a tunnel session joins them.
 */
public class TcpStackTest {
    static final Address CLIENT = new Address(192, 168, 234, 100), LOOPBACK = new Address(127, 0, 0, 1);
    static final int SYN = 2, RST = 4, PSH = 8, ACK = 16, FIN = 1;

    final Dispatcher dispatcher;
    final TimerWheel timers = new TimerWheel();
    final FairScheduler pipeline = new FairScheduler(new SessionEncoder());
    final CombinedFrame stack;

    public TcpStackTest() throws Exception {
        dispatcher = new Dispatcher(System::currentTimeMillis, "NIO", 0, 0, true, new UsageMeter(1000)).start();
        stack = new CombinedFrame(System::currentTimeMillis, (from, fromPort, to, toPort, attachment, factory) -> {
            ForwardSession flow = new ForwardSession(timers, (Address) to, toPort, (Address) from, fromPort, attachment, factory, true);
            ClientSocket socket = new ClientSocket(((Address) to).toInetAddress(), toPort, 65536);
            socket.setHandler(flow);
            dispatcher.submit(socket);
            flow.listener2 = pipeline.enqueue(flow, 12);
        }, 1500);
        pipeline.enqueue(stack, 12);
    }

    @After
    public void stop() {
        dispatcher.stop();
    }

    <T> T onLoop(Callable<T> job) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        dispatcher.schedule(new TimedTask() {
            protected void execute() {
                try {
                    result.complete(job.call());
                } catch (Exception e) {
                    result.completeExceptionally(e);
                }
            }

            protected boolean handleError(Exception e) {
                return false;
            }
        }, 0);
        return result.get(10, TimeUnit.SECONDS);
    }

    static int sum(byte[] b, int off, int len, int sum) {
        for (int i = 0; i < len; i += 2) sum += (b[off + i] & 0xFF) << 8 | (i + 1 < len ? b[off + i + 1] & 0xFF : 0);
        while (sum >>> 16 != 0) sum = (sum & 0xFFFF) + (sum >>> 16);
        return sum;
    }

    static byte[] segment(int sport, int dport, int seq, int ack, int flags, byte[] payload) {
        byte[] s = new byte[(flags & SYN) != 0 ? 24 : 20];
        s = Arrays.copyOf(s, s.length + payload.length);
        int header = (flags & SYN) != 0 ? 24 : 20;
        s[0] = (byte) (sport >> 8); s[1] = (byte) sport; s[2] = (byte) (dport >> 8); s[3] = (byte) dport;
        for (int i = 0; i < 4; i++) { s[4 + i] = (byte) (seq >>> 24 - 8 * i); s[8 + i] = (byte) (ack >>> 24 - 8 * i); }
        s[12] = (byte) (header << 2);
        s[13] = (byte) flags;
        s[14] = (byte) 0xFF; s[15] = (byte) 0xFF;
        if ((flags & SYN) != 0) { s[20] = 2; s[21] = 4; s[22] = 0x05; s[23] = (byte) 0xB4; }
        System.arraycopy(payload, 0, s, header, payload.length);
        int c = ~sum(s, 0, s.length, CLIENT.wordSum() + LOOPBACK.wordSum() + 6 + s.length) & 0xFFFF;
        s[16] = (byte) (c >> 8); s[17] = (byte) c;
        return s;
    }

    void send(byte[] segment) throws Exception {
        onLoop(() -> { stack.receive(CLIENT, LOOPBACK, (byte) 0, segment, 0, segment.length); return null; });
    }

    /** The next IPv4 packet the session would send to the client, its checksums checked. */
    byte[] next() throws Exception {
        byte[] buffer = new byte[1500];
        for (int tries = 0; tries < 500; tries++) {
            int n = onLoop(() -> pipeline.read(buffer, 0, buffer.length));
            if (n > 0) {
                byte[] p = Arrays.copyOf(buffer, n);
                assertEquals(0x45, p[0]);
                assertEquals(n, (p[2] & 0xFF) << 8 | p[3] & 0xFF);
                assertEquals("IP checksum", 0xFFFF, sum(p, 0, 20, 0));
                assertEquals(LOOPBACK, new Address(p, 12));
                assertEquals(CLIENT, new Address(p, 16));
                assertEquals("TCP checksum", 0xFFFF, sum(p, 20, n - 20, CLIENT.wordSum() + LOOPBACK.wordSum() + 6 + n - 20));
                return p;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no packet");
    }

    static int word(byte[] p, int i) {
        return (p[i] & 0xFF) << 24 | (p[i + 1] & 0xFF) << 16 | (p[i + 2] & 0xFF) << 8 | p[i + 3] & 0xFF;
    }

    static byte[] payload(byte[] p) {
        return Arrays.copyOfRange(p, 20 + ((p[32] & 0xF0) >> 2), p.length);
    }

    @Test(timeout = 30000)
    public void flowThroughTheStackToARealSocket() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            int port = server.getLocalPort();
            send(segment(40000, port, 1000, 0, SYN, new byte[0]));
            byte[] synAck = next();
            assertEquals(SYN | ACK, synAck[33] & 0x3F);
            assertEquals(1001, word(synAck, 28));
            int serverSeq = word(synAck, 24) + 1;

            try (Socket real = server.accept()) {
                send(segment(40000, port, 1001, serverSeq, PSH | ACK, "hello".getBytes(StandardCharsets.US_ASCII)));
                byte[] got = new byte[5];
                InputStream in = real.getInputStream();
                new java.io.DataInputStream(in).readFully(got);
                assertEquals("hello", new String(got, StandardCharsets.US_ASCII));

                real.getOutputStream().write("world!".getBytes(StandardCharsets.US_ASCII));
                byte[] data;
                do data = next(); while (payload(data).length == 0);
                assertArrayEquals("world!".getBytes(StandardCharsets.US_ASCII), payload(data));
                assertEquals(serverSeq, word(data, 24));
                assertEquals(1006, word(data, 28));

                send(segment(40000, port, 1006, serverSeq + 6, FIN | ACK, new byte[0]));
                assertEquals(-1, in.read());
                real.close();
                byte[] fin;
                do fin = next(); while ((fin[33] & FIN) == 0);
                assertEquals(serverSeq + 6, word(fin, 24));
            }
        }
    }

    @Test(timeout = 30000)
    public void refusedConnectionIsReset() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        send(segment(40001, port, 5000, 0, SYN, new byte[0]));
        byte[] reset = next();
        assertEquals(RST | ACK, reset[33] & 0x3F);
        assertEquals(5001, word(reset, 28));
    }

    @Test
    public void fragmentsAreReassembled() {
        byte[] udp = new byte[8 + 40];
        for (int i = 0; i < udp.length; i++) udp[i] = (byte) (i * 3);
        WindowBuffer reassembler = new WindowBuffer(16, System::currentTimeMillis, 10000);
        assertNull(reassembler.find(fragment(udp, 24, 48, false), 0, 20 + 24));
        MatchResult whole = reassembler.find(fragment(udp, 0, 24, true), 0, 20 + 24);
        assertNotNull(whole);
        assertEquals(20 + udp.length, whole.length);
        assertEquals(17, whole.data[whole.offset + 9]);
        assertEquals(CLIENT, new Address(whole.data, whole.offset + 12));
        assertArrayEquals(udp, Arrays.copyOfRange(whole.data, whole.offset + 20, whole.offset + whole.length));
    }

    static byte[] fragment(byte[] datagram, int from, int to, boolean more) {
        byte[] p = new byte[20 + to - from];
        p[0] = 0x45;
        p[2] = (byte) (p.length >> 8); p[3] = (byte) p.length;
        p[4] = 0x12; p[5] = 0x34;
        int flags = (more ? 0x2000 : 0) | from >> 3;
        p[6] = (byte) (flags >> 8); p[7] = (byte) flags;
        p[8] = 64; p[9] = 17;
        System.arraycopy(CLIENT.bytes, 0, p, 12, 4);
        System.arraycopy(LOOPBACK.bytes, 0, p, 16, 4);
        System.arraycopy(datagram, from, p, 20, to - from);
        return p;
    }
}
