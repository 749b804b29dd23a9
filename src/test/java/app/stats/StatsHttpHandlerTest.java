package app.stats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.asset.AssetLoader;
import app.config.Config;
import app.link.ConnectionBase;
import app.link.Link;
import digest.Block16;
import digest.Block8;
import digest.Sha256;
import firewall.ChannelFactory;
import firewall.NetworkContext;
import firewall.TcpChannelFactory;
import gallatro.UdpForwarder;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;
import net.pelvito.Dispatcher;
import net.prinemex.Address;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ratelimit.UsageMeter;
import session.SessionHandler;

/** The stats / router page server with the webui assets, reached through a tunnel session. */
@RunWith(RobolectricTestRunner.class)
public class StatsHttpHandlerTest {
    final Dispatcher dispatcher = new Dispatcher(System::currentTimeMillis, "NIO", 0, 0, true, new UsageMeter(1000)).start();
    final Block8 secret = Block8.random();
    final AtomicReference<BooleanCallback> pairing = new AtomicReference<>();
    final ConnectionBase session = new ConnectionBase(System::currentTimeMillis, 131072, "test", new Config()) {
        protected ChannelFactory createHandler(NetworkContext context) {
            return new TcpChannelFactory(context, 0xc0a8ea64, 0xc0a8ea01);
        }

        public Dispatcher getExecutor() {
            return dispatcher;
        }

        public SessionHandler openChannel(Address ip, int port, Address ip2, int port2, Byte tag) {
            return null;
        }

        public UdpForwarder getPipe() {
            return null;
        }
    };
    final int port;
    final Closeable server;

    public StatsHttpHandlerTest() throws Exception {
        StatsHttpHandler handler = new StatsHttpHandler(dispatcher, new Link("test", System::currentTimeMillis), System::currentTimeMillis,
                new Config(), 0xc0a8ea64, secret, (id, callback) -> pairing.set(callback),
                new AssetLoader(RuntimeEnvironment.getApplication(), "webui/"));
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        server = handler.listenOn(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), session);
        Thread.sleep(200);
    }

    @After
    public void stop() throws IOException {
        server.close();
        dispatcher.stop();
    }

    Socket get(String path, String... headers) throws IOException {
        Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
        s.setSoTimeout(10000);
        StringBuilder request = new StringBuilder("GET " + path + " HTTP/1.1\r\nHost: 192.168.234.1\r\n");
        for (String h : headers) request.append(h).append("\r\n");
        s.getOutputStream().write(request.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
        return s;
    }

    public static String until(InputStream in, String end) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        while (!text.toString("ISO-8859-1").endsWith(end)) {
            int b = in.read();
            if (b < 0) throw new IOException("closed after " + text);
            text.write(b);
        }
        return text.toString("ISO-8859-1");
    }

    public static String ints(int... values) {
        ChunkedBuffer out = new ChunkedBuffer(256);
        for (int v : values) PackedBase64Codec.writeInt(out, v);
        return new String(out.current, 0, out.position, StandardCharsets.US_ASCII);
    }

    public static int[] readInts(String text, int from, int count) {
        int[] values = new int[count];
        TaggedValue t = new TaggedValue(from, null);
        for (int i = 0; i < count; i++) {
            t = PackedBase64Codec.readInt(text.getBytes(StandardCharsets.US_ASCII), t.tag);
            values[i] = (Integer) t.value;
        }
        return values;
    }

    static String message(InputStream in) throws IOException {
        String script = until(in, "\")</script>\n");
        return script.substring(script.lastIndexOf("update(\"") + 8, script.length() - 12);
    }

    @Test(timeout = 30000)
    public void pagePairsAndSignsACommand() throws Exception {
        try (Socket page = get("/stats.html")) {
            InputStream in = page.getInputStream();
            assertTrue(until(in, "\r\n\r\n").startsWith("HTTP/1.1 200 OK"));
            String first = message(in);
            assertEquals('A', first.charAt(0));
            String s = first.substring(1);
            int[] local = readInts(first, 1, 4);

            try (Socket pair = get("/do.gif?s=" + s + "&p=" + ints(123456))) {
                assertTrue(until(pair.getInputStream(), "\r\n\r\n").startsWith("HTTP/1.1 200 OK"));
            }
            assertNotNull(pairing.get());
            pairing.get().onResult(true);
            String key;
            do key = message(in); while (key.charAt(0) != 'B');
            int[] words = readInts(key, 1, 8);
            assertArrayEquals(secret.words, words);

            Block16 block = new Block16();
            block.words = new int[16];
            System.arraycopy(words, 0, block.words, 0, 8);
            System.arraycopy(local, 0, block.words, 8, 4);
            block.words[12] = 1;
            String h = ints(Sha256.hash(block).words);
            ChunkedBuffer out = new ChunkedBuffer(16);
            PackedBase64Codec.writeSymbol(out, 32 | 2); // add ports (TCP, not yet active)
            PackedBase64Codec.writeMedium(out, 1000);
            PackedBase64Codec.writeMedium(out, 1000);
            String c = new String(out.current, 0, out.position, StandardCharsets.US_ASCII);
            try (Socket command = get("/do.gif?s=" + s + "&i=" + ints(1) + "&h=" + h + "&c=" + c)) {
                String head = until(command.getInputStream(), "\r\n\r\n");
                assertTrue(head, head.startsWith("HTTP/1.1 200 OK") && head.contains("image/gif"));
            }
            assertEquals(1000, session.selector.firstRule.startPort);
            assertEquals(1, session.ruleVersion);

            try (Socket replay = get("/do.gif?s=" + s + "&i=" + ints(1) + "&h=" + h + "&c=" + c)) {
                assertTrue(until(replay.getInputStream(), "\r\n\r\n").startsWith("HTTP/1.1 404"));
            }
            block.words[12] = 2;
            String wrong = ints(Sha256.hash(block).words);
            try (Socket forged = get("/do.gif?s=" + s + "&i=" + ints(3) + "&h=" + wrong + "&c=" + c)) {
                assertTrue(until(forged.getInputStream(), "\r\n\r\n").startsWith("HTTP/1.1 404"));
            }
        }
    }

    @Test(timeout = 30000)
    public void webSocketAndFiles() throws Exception {
        String key = Base64.getEncoder().encodeToString(new byte[16]);
        try (Socket ws = get("/stats.ws", "Upgrade: websocket", "Connection: Upgrade", "Sec-WebSocket-Key: " + key, "Sec-WebSocket-Version: 13")) {
            InputStream in = ws.getInputStream();
            String head = until(in, "\r\n\r\n");
            assertTrue(head, head.startsWith("HTTP/1.1 101 Switching Protocols"));
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII)));
            assertTrue(head, head.contains("Sec-WebSocket-Accept: " + accept));
            assertEquals(0x81, in.read());
            byte[] payload = new byte[in.read()];
            new java.io.DataInputStream(in).readFully(payload);
            assertEquals('A', (char) payload[0]);
        }
        try (Socket index = get("/")) {
            String head = until(index.getInputStream(), "\r\n\r\n");
            assertTrue(head, head.startsWith("HTTP/1.1 200 OK") && head.contains("text/html"));
            assertTrue(until(index.getInputStream(), "</html>").contains("SecureTether router"));
        }
        try (Socket missing = get("/nothing.here")) {
            assertTrue(until(missing.getInputStream(), "\r\n\r\n").startsWith("HTTP/1.1 404 Not Found"));
        }
    }
}
