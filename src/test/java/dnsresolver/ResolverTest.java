package dnsresolver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.config.Config;
import dns.DnsProxy;
import dnscache.DnsCache;
import dnscache.DnsPacketBuilder;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import net.pelvito.Dispatcher;
import net.pelvito.TimedTask;
import org.junit.After;
import org.junit.Test;
import ratelimit.UsageMeter;

/**
 * The resolver behind 192.168.234.1:53 in every tunnel, with its cache seeded as TunnelService
 * seeds it and its upstream (the "securetether.dns" setting) a responder on this machine.
 */
public class ResolverTest {
    static final byte[] ANSWER = {10, 9, 8, 7};

    final Dispatcher dispatcher;
    final Resolver resolver;
    final AtomicInteger asked = new AtomicInteger();
    final DatagramSocket udp;
    final ServerSocket tcp;
    final Thread udpResponder;

    public ResolverTest() throws Exception {
        InetSocketAddress upstream = new InetSocketAddress(InetAddress.getByAddress(DnsPacketBuilder.DEFAULT_FLAGS),
                Integer.parseInt(System.getProperty("securetether.dns").split(":")[1]));
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(upstream);
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(upstream);
        udpResponder = new Thread(() -> {
            byte[] buffer = new byte[512];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    udp.receive(packet);
                    byte[] reply = answer(buffer, packet.getLength());
                    if (reply != null) udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (Exception closed) {
            }
        });
        Thread tcpResponder = new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = tcp.accept()) {
                        DataInputStream in = new DataInputStream(s.getInputStream());
                        byte[] query = new byte[in.readUnsignedShort()];
                        in.readFully(query);
                        byte[] reply = answer(query, query.length);
                        DataOutputStream out = new DataOutputStream(s.getOutputStream());
                        out.writeShort(reply.length);
                        out.write(reply);
                        in.read();
                    }
                }
            } catch (Exception closed) {
            }
        });
        udpResponder.setDaemon(true);
        tcpResponder.setDaemon(true);
        udpResponder.start();
        tcpResponder.start();

        dispatcher = new Dispatcher(System::currentTimeMillis, "NIO", 0, 0, true, new UsageMeter(1000)).start();
        DnsCache cache = new DnsCache();
        Question[] router = {new Question("router.ip", 1, 1)};
        byte[] seeded = DnsPacketBuilder.buildQuery(258, 0, true, true, router[0], 0, new byte[] {(byte) 192, (byte) 168, (byte) 234, 1});
        cache.sendCached(0, true, router, seeded, 0, seeded.length, System.currentTimeMillis() + Integer.MAX_VALUE);
        resolver = new Resolver(cache, new DnsProxy(dispatcher, System::currentTimeMillis, new Config()), DnsPacketBuilder.DEFAULT_FLAGS);
    }

    /** The upstream: an A record for any name but those starting with "silent". */
    byte[] answer(byte[] query, int length) {
        asked.incrementAndGet();
        Question question = new Question(query, 0, length, 12);
        if (new String(question.labels[0].array, question.labels[0].offset, question.labels[0].length).startsWith("silent")) return null;
        return DnsPacketBuilder.buildQuery((query[0] & 0xFF) << 8 | query[1] & 0xFF, 0, true, true, question, 300, ANSWER);
    }

    @After
    public void stop() throws Exception {
        dispatcher.stop();
        udp.close();
        tcp.close();
        udpResponder.join(5000);
    }

    /** Asks the resolver on the loop, as the tunnel's DNS handler does; true for the TCP form. */
    byte[] ask(String name, int id, boolean overTcp, long waitMillis) throws Exception {
        byte[] query = DnsPacketBuilder.buildQuery(id, 0, false, true, new Question(name, 1, 1), 0, null);
        CompletableFuture<byte[]> reply = new CompletableFuture<>();
        dispatcher.schedule(new TimedTask() {
            protected void execute() {
                resolver.handle(query, 0, query.length, overTcp, (message, offset, length) -> reply.complete(Arrays.copyOfRange(message, offset, offset + length)));
            }

            protected boolean handleError(Exception e) {
                return false;
            }
        }, 0);
        try {
            byte[] r = reply.get(waitMillis, TimeUnit.MILLISECONDS);
            assertEquals(id, (r[0] & 0xFF) << 8 | r[1] & 0xFF);
            assertEquals("NOERROR", 0, r[3] & 15);
            return Arrays.copyOfRange(r, r.length - 4, r.length);
        } catch (TimeoutException e) {
            return null;
        }
    }

    @Test(timeout = 30000)
    public void routerNameIsAnsweredLocally() throws Exception {
        assertArrayEquals(new byte[] {(byte) 192, (byte) 168, (byte) 234, 1}, ask("router.ip", 7, false, 5000));
        assertEquals("nothing sent upstream", 0, asked.get());
    }

    @Test(timeout = 30000)
    public void namesGoUpstreamOnceThenComeFromTheCache() throws Exception {
        assertArrayEquals(ANSWER, ask("www.example.org", 11, false, 5000));
        assertArrayEquals(ANSWER, ask("www.example.org", 12, false, 5000));
        assertEquals(1, asked.get());
        assertArrayEquals(ANSWER, ask("tcp.example.org", 13, true, 5000));
        assertArrayEquals(ANSWER, ask("tcp.example.org", 14, true, 5000));
        assertEquals(2, asked.get());
    }

    @Test(timeout = 30000)
    public void unansweredQueryGetsNoReply() throws Exception {
        assertNull(ask("silent.example.org", 21, false, 1500));
        assertEquals(1, asked.get());
    }
}
