package app.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static app.stats.StatsHttpHandlerTest.until;
import static org.junit.Assert.assertTrue;

import connections.ConnectionCache;
import connections.ConnectionSettings;
import connections.NetworkType;
import forwarding.HandlerRegistry;
import handles.HandlePairFactory;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import net.channel.ChannelConnectorFactory;
import net.pelvito.Dispatcher;
import net.prinemex.Address;
import net.prinemex.HostPort;
import org.junit.After;
import org.junit.Test;
import ratelimit.UsageMeter;
import socks.SocksCallback;

/** The HTTP and SOCKS proxy (8821) as TunnelService subscribes it, on loopback. */
public class ProxyTest {
    final Dispatcher dispatcher = new Dispatcher(System::currentTimeMillis, "NIO", 0, 0, true, new UsageMeter(1000)).start();
    final Closeable proxy;
    final HostPort address;
    final ServerSocket echo, web;
    volatile String webRequest;

    public ProxyTest() throws Exception {
        ChannelConnectorFactory connector = new ChannelConnectorFactory(dispatcher);
        HandlerRegistry registry = new HandlerRegistry();
        CompletableFuture<HostPort> bound = new CompletableFuture<>();
        proxy = Subscriptions.subscribe(connector, new HostPort(new Address(127, 0, 0, 1), 0),
                ConnectionCache.INSTANCE.getConnection(new ConnectionSettings(NetworkType.LAN_PROXY, false, false, false),
                        new HandlePairFactory(connector, null)), false,
                new SocksCallback() {
                    public void onComplete() {
                    }

                    public void onResult(Object result) {
                        bound.complete((HostPort) result);
                    }

                    public void onError(Exception e) {
                        bound.completeExceptionally(e);
                    }
                }, registry.defaultHandler);
        address = bound.get(10, TimeUnit.SECONDS);

        echo = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        web = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        serve(echo, s -> {
            byte[] b = new byte[100];
            for (int n; (n = s.getInputStream().read(b)) > 0; ) s.getOutputStream().write(b, 0, n);
        });
        serve(web, s -> {
            StringBuilder head = new StringBuilder();
            InputStream in = s.getInputStream();
            while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.read());
            webRequest = head.toString();
            s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nConnection: close\r\n\r\nhello".getBytes(StandardCharsets.US_ASCII));
        });
    }

    interface Job {
        void run(Socket s) throws IOException;
    }

    static void serve(ServerSocket server, Job job) {
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    job.run(s);
                } catch (IOException e) {
                    if (server.isClosed()) return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @After
    public void stop() throws IOException {
        proxy.close();
        echo.close();
        web.close();
        dispatcher.stop();
    }

    Socket client() throws IOException {
        Socket s = new Socket(address.address.toInetAddress(), address.port);
        s.setSoTimeout(10000);
        return s;
    }

    public static byte[] read(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        new DataInputStream(in).readFully(b);
        return b;
    }

    public static void echoes(Socket s) throws IOException {
        s.getOutputStream().write("through".getBytes(StandardCharsets.US_ASCII));
        assertEquals("through", new String(read(s.getInputStream(), 7), StandardCharsets.US_ASCII));
    }

    @Test(timeout = 30000)
    public void socks5Connect() throws Exception {
        try (Socket s = client()) {
            OutputStream out = s.getOutputStream();
            out.write(new byte[] {5, 1, 0});
            assertArrayEquals(new byte[] {5, 0}, read(s.getInputStream(), 2));
            int port = echo.getLocalPort();
            out.write(new byte[] {5, 1, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port});
            byte[] reply = read(s.getInputStream(), 10);
            assertEquals(5, reply[0]);
            assertEquals("granted", 0, reply[1]);
            echoes(s);
        }
    }

    @Test(timeout = 30000)
    public void socks4aConnectByName() throws Exception {
        try (Socket s = client()) {
            int port = echo.getLocalPort();
            s.getOutputStream().write(new byte[] {4, 1, (byte) (port >> 8), (byte) port, 0, 0, 0, 1, 0,
                    'l', 'o', 'c', 'a', 'l', 'h', 'o', 's', 't', 0});
            byte[] reply = read(s.getInputStream(), 8);
            assertEquals("granted", 90, reply[1]);
            echoes(s);
        }
    }

    @Test(timeout = 30000)
    public void httpConnectAndGet() throws Exception {
        try (Socket s = client()) {
            s.getOutputStream().write(("CONNECT 127.0.0.1:" + echo.getLocalPort() + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            assertTrue(until(s.getInputStream(), "\r\n\r\n").startsWith("HTTP/1.1 200"));
            echoes(s);
        }
        try (Socket s = client()) {
            String host = "127.0.0.1:" + web.getLocalPort();
            s.getOutputStream().write(("GET http://" + host + "/page?x=1 HTTP/1.1\r\nHost: " + host + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            assertTrue(until(s.getInputStream(), "\r\n\r\n").startsWith("HTTP/1.1 200 OK"));
            assertEquals("hello", new String(read(s.getInputStream(), 5), StandardCharsets.US_ASCII));
            assertTrue(webRequest, webRequest.startsWith("GET /page?x=1 HTTP/1.1\r\n"));
        }
    }

    @Test(timeout = 30000)
    public void connectToAClosedPortFails() throws Exception {
        int closed;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = probe.getLocalPort();
        }
        try (Socket s = client()) {
            s.getOutputStream().write(("CONNECT 127.0.0.1:" + closed + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            assertTrue(until(s.getInputStream(), "\r\n\r\n").startsWith("HTTP/1.1 502 Bad Gateway"));
        }
    }
}
