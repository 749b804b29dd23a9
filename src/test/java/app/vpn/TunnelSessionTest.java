package app.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.Ipv4.*;

import app.config.Config;
import app.frame.FrameDecoder;
import app.frame.FrameEncoder;
import app.holder.ObjectHolder;
import app.link.ConnectionState;
import app.link.Link;
import app.link.Timeout;
import app.runtime.Scheduler;
import app.tunnel.AbstractTunnelSession;
import firewall.ChannelFactory;
import firewall.NetworkContext;
import firewall.TcpChannelFactory;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import testing.Loop;
import dns.DnsProxy;
import dnscache.DnsCache;
import dnscache.DnsPacketBuilder;
import dnsresolver.Question;
import dnsresolver.Resolver;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Predicate;
import net.pelvito.Dispatcher;
import net.prinemex.Address;
import net.zennedor.ClientSocket;
import testing.Listener;
import org.junit.After;
import org.junit.Test;
import portforward.ConnectResult;
import ratelimit.UsageMeter;
import timing2.Clock;
import welvaria.CachedByteSlice;

/**
 * An IP tunnel session fed with frames as 001's client writes them: its resolver seeded
 * as TunnelService seeds it, its UDP gateway the program's DnsPacketHandler, its TCP
 * flows going to real sockets.
 */
public class TunnelSessionTest {
    static final Address CLIENT = new Address(0xc0a8ea64), GATEWAY = new Address(0xc0a8ea01), LOOPBACK = new Address(127, 0, 0, 1);
    public static final byte MARKER = (byte) 0xFE;

    final AtomicLong now = new AtomicLong(1000000);
    final Clock clock = now::get;
    final AtomicReference<AbstractTunnelSession> session = new AtomicReference<>();
    final Dispatcher dispatcher = new Dispatcher(clock, "NIO", 0, 0, true, new UsageMeter(1000)).start();
    final Link link = new Link("test", clock);
    final InetSocketAddress[] tunnel = new InetSocketAddress[1];
    final Listener server;

    public TunnelSessionTest() throws Exception {
        DnsCache cache = new DnsCache();
        Question[] router = {new Question("router.ip", 1, 1)};
        byte[] seeded = DnsPacketBuilder.buildQuery(258, 0, true, true, router[0], 0, GATEWAY.bytes);
        cache.sendCached(0, true, router, seeded, 0, seeded.length, System.currentTimeMillis() + Integer.MAX_VALUE);
        Resolver resolver = new Resolver(cache, new DnsProxy(dispatcher, clock, new Config()), DnsPacketBuilder.DEFAULT_FLAGS);
        server = Listener.open(dispatcher, channel -> {
            DnsPacketHandler downstream = new DnsPacketHandler(0xc0a8ea01, resolver, new ObjectHolder(null));
            AbstractTunnelSession tunnelSession = new AbstractTunnelSession(dispatcher, MARKER, 0xc0a8ea64, 0xc0a8ea01, 0xc0a8ea01, null,
                    clock, Scheduler.DEFAULT, (src, srcPort, dest, destPort, flags) ->
                    new ConnectResult(new ClientSocket(dest.toInetAddress(), destPort, 65536), true),
                    downstream, link, 131072, "test", new Config(), new app.auth.AuthResolver() {
                        public app.storage.Storage openStorage(String user) {
                            return null;
                        }

                        public int resolve(String user) {
                            return 1;
                        }
                    }) {
                protected void onAuthResult(int code) {
                }

                protected void onAuthComplete(String user, String hostname) {
                }

                protected ChannelFactory createHandler(NetworkContext context) {
                    return new TcpChannelFactory(context, 0xc0a8ea64, 0xc0a8ea01);
                }
            };
            downstream.upstream = tunnelSession;
            session.set(tunnelSession);
            ClientSocket socket = new ClientSocket(channel);
            socket.setHandler(tunnelSession.codec);
            dispatcher.submit(socket);
        });
        tunnel[0] = server.address();
    }

    @After
    public void stop() {
        server.close();
        dispatcher.stop();
    }

    public static void send(OutputStream out, byte[] frame) throws IOException {
        byte[] buffer = new byte[4 + FrameEncoder.maxEncodedSize(frame.length)];
        System.arraycopy(frame, 0, buffer, 4, frame.length);
        new FrameEncoder(out, MARKER).writeFrame(buffer, 4, frame.length);
    }

    public static byte[] next(FrameDecoder in, Predicate<byte[]> wanted) throws IOException {
        while (true) {
            CachedByteSlice s = in.nextFrame();
            byte[] frame = Arrays.copyOfRange(s.data, s.offset, s.offset + s.length);
            if (wanted.test(frame)) return frame;
        }
    }

    /** A loopback server that echoes its first connection. */
    public static ServerSocket echo() throws IOException {
        ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread echoing = new Thread(() -> {
            try (Socket s = echo.accept()) {
                InputStream in = s.getInputStream();
                byte[] b = new byte[100];
                for (int n; (n = in.read(b)) > 0; ) s.getOutputStream().write(b, 0, n);
            } catch (IOException ignored) {
            }
        });
        echoing.setDaemon(true);
        echoing.start();
        return echo;
    }

    @Test(timeout = 30000)
    public void handshakeFlowsAndClose() throws Exception {
        try (ServerSocket echo = echo();
             Socket client = new Socket(tunnel[0].getAddress(), tunnel[0].getPort())) {
            OutputStream out = client.getOutputStream();
            FrameDecoder in = new FrameDecoder(client.getInputStream(), MARKER, 65536);

            send(out, new byte[] {23, 1, 2, 0, 3, 'p', 'w', 'b', 'o', 'b'});
            assertArrayEquals(new byte[] {17, 1}, next(in, f -> true));
            assertTrue(link.members.size() == 1);

            int port = echo.getLocalPort();
            send(out, ip(CLIENT, LOOPBACK, 6, tcp(CLIENT, 40000, LOOPBACK, port, 1000, 0, SYN, new byte[0])));
            byte[] synAck = checked(next(in, f -> f[0] == 0x45 && (f[33] & SYN) != 0));
            int serverSeq = word(synAck, 24) + 1;
            send(out, ip(CLIENT, LOOPBACK, 6, tcp(CLIENT, 40000, LOOPBACK, port, 1001, serverSeq, PSH | ACK, "ping".getBytes(StandardCharsets.US_ASCII))));
            byte[] echoed = checked(next(in, f -> f[0] == 0x45 && f[9] == 6 && tcpPayload(f).length > 0));
            assertArrayEquals("ping".getBytes(StandardCharsets.US_ASCII), tcpPayload(echoed));

            byte[] query = DnsPacketBuilder.buildQuery(77, 0, false, true, new Question("router.ip", 1, 1), 0, null);
            send(out, ip(CLIENT, GATEWAY, 17, udp(CLIENT, 5353, GATEWAY, 53, query)));
            byte[] answer = checked(next(in, f -> f[0] == 0x45 && f[9] == 17));
            assertEquals(GATEWAY, new Address(answer, 12));
            assertEquals(53, (answer[20] & 0xFF) << 8 | answer[21] & 0xFF);
            assertArrayEquals(GATEWAY.bytes, Arrays.copyOfRange(answer, answer.length - 4, answer.length));

            send(out, new byte[] {18, (byte) 0x98});
            assertArrayEquals(new byte[] {17, 3}, next(in, f -> f[0] == 17));
        }
        for (int i = 0; i < 500 && !link.members.isEmpty(); i++) Thread.sleep(10);
        assertTrue("the closed session leaves the link", link.members.isEmpty());
    }

    @Test(timeout = 30000)
    public void malformedHandshakeIsAnsweredWithAnError() throws Exception {
        try (Socket client = new Socket(tunnel[0].getAddress(), tunnel[0].getPort())) {
            send(client.getOutputStream(), new byte[] {23, 9});
            assertArrayEquals(new byte[] {17, -1, 1}, next(new FrameDecoder(client.getInputStream(), MARKER, 65536), f -> true));
        }
    }

    /** A connection whose handshake is done. */
    Socket signedIn() throws Exception {
        Socket client = new Socket(tunnel[0].getAddress(), tunnel[0].getPort());
        send(client.getOutputStream(), new byte[] {23, 1, 2, 0, 3, 'p', 'w', 'b', 'o', 'b'});
        assertArrayEquals(new byte[] {17, 1}, next(new FrameDecoder(client.getInputStream(), MARKER, 65536), f -> true));
        return client;
    }

    @Test(timeout = 30000)
    public void udpGoesThroughTheNatUntilIdleAndHostRulesStopIt() throws Exception {
        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress()); Socket client = signedIn()) {
            echo.setSoTimeout(1000);
            FrameDecoder in = new FrameDecoder(client.getInputStream(), MARKER, 65536);
            int port = echo.getLocalPort();
            for (int round = 0; round < 2; round++) {
                byte[] data = ("datagram " + round).getBytes(StandardCharsets.US_ASCII);
                send(client.getOutputStream(), ip(CLIENT, LOOPBACK, 17, udp(CLIENT, 6000, LOOPBACK, port, data)));
                DatagramPacket received = new DatagramPacket(new byte[100], 100);
                echo.receive(received);
                echo.send(new DatagramPacket(received.getData(), received.getLength(), received.getSocketAddress()));
                byte[] reply = checked(next(in, f -> f[0] == 0x45 && f[9] == 17));
                assertEquals(LOOPBACK, new Address(reply, 12));
                assertEquals(port, (reply[20] & 0xFF) << 8 | reply[21] & 0xFF);
                assertEquals(6000, (reply[22] & 0xFF) << 8 | reply[23] & 0xFF);
                assertArrayEquals(data, Arrays.copyOfRange(reply, 28, reply.length));
                // the mapping idles past its timeout and is closed; the next datagram gets a new one
                now.addAndGet((DnsPacketHandler.NAT_TIMEOUT + 1) * 1000L);
                dispatcher.wakeup();
                Thread.sleep(200);
            }
            Timeout second = session.get().timers.head, first = second.next;
            assertEquals(ConnectionState.CLOSED, first.state);
            assertEquals(ConnectionState.CLOSED, second.state);
            assertEquals(null, first.next);

            Loop.run(dispatcher, () -> { session.get().channel.addAddressRule(LOOPBACK, false); return null; });
            send(client.getOutputStream(), ip(CLIENT, LOOPBACK, 17, udp(CLIENT, 6001, LOOPBACK, port, new byte[] {1})));
            try {
                echo.receive(new DatagramPacket(new byte[100], 100));
                throw new AssertionError("a datagram passed the host rule");
            } catch (java.net.SocketTimeoutException stopped) {
            }
        }
    }

    @Test(timeout = 30000)
    public void pingToTheGatewayIsAnswered() throws Exception {
        try (Socket client = signedIn()) {
            byte[] icmp = {8, 0, 0, 0, 0x12, 0x34, 0, 1, 'e', 'c', 'h', 'o'};
            int c = ~sum(icmp, 0, icmp.length, 0) & 0xFFFF;
            icmp[2] = (byte) (c >> 8);
            icmp[3] = (byte) c;
            send(client.getOutputStream(), ip(CLIENT, GATEWAY, 1, icmp));
            byte[] reply = checked(next(new FrameDecoder(client.getInputStream(), MARKER, 65536), f -> f[0] == 0x45 && f[9] == 1));
            assertEquals(GATEWAY, new Address(reply, 12));
            assertEquals(CLIENT, new Address(reply, 16));
            assertEquals("echo reply", 0, reply[20]);
            assertEquals(0xFFFF, sum(reply, 20, reply.length - 20, 0));
            assertArrayEquals(Arrays.copyOfRange(icmp, 4, icmp.length), Arrays.copyOfRange(reply, 24, reply.length));
        }
    }

    @Test(timeout = 30000)
    public void portRuleOpensAListenerIntoTheTunnel() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        try (Socket client = signedIn()) {
            Loop.run(dispatcher, () -> { session.get().selector.addPort(port, port, true, true, false); return null; });
            Socket outside = null;
            for (int i = 0; i < 100 && outside == null; i++) {
                try {
                    outside = new Socket(InetAddress.getLoopbackAddress(), port);
                } catch (IOException notYet) {
                    Thread.sleep(20);
                }
            }
            try (Socket connected = outside) {
                byte[] syn = checked(next(new FrameDecoder(client.getInputStream(), MARKER, 65536), f -> f[0] == 0x45 && f[9] == 6));
                assertEquals(CLIENT, new Address(syn, 16));
                assertEquals(port, (syn[22] & 0xFF) << 8 | syn[23] & 0xFF);
                assertEquals(SYN, syn[33] & 0x3F);
            }
        }
    }
}
