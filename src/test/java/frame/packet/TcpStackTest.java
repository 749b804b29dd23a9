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
import net.fentarel.FairScheduler;
import net.pelvito.Dispatcher;
import net.prinemex.Address;
import net.zennedor.ClientSocket;
import org.junit.After;
import org.junit.Test;
import portforward.ForwardSession;
import ratelimit.UsageMeter;
import static testing.Ipv4.*;

/**
 * The user-space TCP stack fed with the client's IPv4 packets, its flows bridged to real
 * sockets and its output framed by the session encoder, the way a tunnel session joins them.
 */
public class TcpStackTest {
    static final Address CLIENT = new Address(192, 168, 234, 100), LOOPBACK = new Address(127, 0, 0, 1);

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
        return testing.Loop.run(dispatcher, job);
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
                byte[] p = checked(Arrays.copyOf(buffer, n));
                assertEquals(LOOPBACK, new Address(p, 12));
                assertEquals(CLIENT, new Address(p, 16));
                return p;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no packet");
    }

    @Test(timeout = 30000)
    public void flowThroughTheStackToARealSocket() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            int port = server.getLocalPort();
            send(tcp(CLIENT, 40000, LOOPBACK, port, 1000, 0, SYN, new byte[0]));
            byte[] synAck = next();
            assertEquals(SYN | ACK, synAck[33] & 0x3F);
            assertEquals(1001, word(synAck, 28));
            int serverSeq = word(synAck, 24) + 1;

            try (Socket real = server.accept()) {
                send(tcp(CLIENT, 40000, LOOPBACK, port, 1001, serverSeq, PSH | ACK, "hello".getBytes(StandardCharsets.US_ASCII)));
                byte[] got = new byte[5];
                InputStream in = real.getInputStream();
                new java.io.DataInputStream(in).readFully(got);
                assertEquals("hello", new String(got, StandardCharsets.US_ASCII));

                real.getOutputStream().write("world!".getBytes(StandardCharsets.US_ASCII));
                byte[] data;
                do data = next(); while (tcpPayload(data).length == 0);
                assertArrayEquals("world!".getBytes(StandardCharsets.US_ASCII), tcpPayload(data));
                assertEquals(serverSeq, word(data, 24));
                assertEquals(1006, word(data, 28));

                send(tcp(CLIENT, 40000, LOOPBACK, port, 1006, serverSeq + 6, FIN | ACK, new byte[0]));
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
        send(tcp(CLIENT, 40001, LOOPBACK, port, 5000, 0, SYN, new byte[0]));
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
