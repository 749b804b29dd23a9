package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import alerts.Notifier;
import app.holder.VolatileObjectHolder;
import app.frame.FrameDecoder;
import app.frame.FrameEncoder;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import waitsync.Handoff;
import welvaria.CachedByteSlice;

/** The client's side of the IP tunnel, against a loopback socket: handshake, then packets down to the tun. */
@RunWith(RobolectricTestRunner.class)
public class TunnelConnectionTest {

    @Test(timeout = 20000)
    public void handshakeThenPacketsReachTheTun() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The user name is static state that the hello reads. It ends the hello as
            // 'b','o','b'.
            Notifier.userName = "bob";
            TunnelConnection connection = new TunnelConnection(null, (InetSocketAddress) server.getLocalSocketAddress(), "pw");
            // awaitConnection blocks until the server replies, so it runs off the test thread. Its
            // result is checked again below rather than here.
            Thread client = new Thread(() -> {
                try {
                    connection.awaitConnection();
                } catch (Exception ignored) {
                }
            });
            client.start();
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                CachedByteSlice frame = new FrameDecoder(in, (byte) -2, 1000).nextFrame();
                byte[] hello = Arrays.copyOfRange(frame.data, frame.offset, frame.offset + frame.length);
                // The password "pw" and then the user name close the hello.
                assertArrayEquals(new byte[] {23, 1, 2, 0, 3, 'p', 'w', 'b', 'o', 'b'}, hello);

                // The 2-byte reply {17, 1} starts at offset 4. The buffer is sized for its encoded
                // form plus those 4 bytes.
                byte[] reply = new byte[FrameEncoder.maxEncodedSize(2) + 4];
                reply[4] = 17;
                reply[5] = 1;
                new FrameEncoder(socket.getOutputStream(), (byte) -2).writeFrame(reply, 4, 2);
                // Once the reply has been read, awaitConnection reports success.
                assertTrue(connection.awaitConnection());
                client.join();

                // downstream: what the host device sends goes into the tun, counted
                ByteArrayOutputStream tun = new ByteArrayOutputStream();
                StatsThread stats = new StatsThread(null, 1, new VolatileObjectHolder());
                VolatileObjectHolder stop = new VolatileObjectHolder();
                Handoff established = new Handoff();
                // Setting established up front means receive does not wait for a separate setup
                // step.
                established.setValue(Boolean.TRUE);
                Thread receiver = new Thread(() -> VPNService.receive(connection, stats, stop, new VolatileObjectHolder(tun), established));
                receiver.start();
                byte[] packet = new byte[4 + FrameEncoder.maxEncodedSize(40)];
                // The bytes count up from 0x45, so the first reads like the start of an IPv4
                // header.
                for (int i = 0; i < 40; i++) packet[4 + i] = (byte) (0x45 + i);
                FrameEncoder encoder = new FrameEncoder(socket.getOutputStream(), (byte) -2);
                // Each write gets its own copy, so the second frame starts from the original bytes
                // whatever the first write did to the array.
                encoder.writeFrame(packet.clone(), 4, 40);
                // The second frame is the first 20 bytes of the same packet.
                encoder.writeFrame(packet.clone(), 4, 20);
                while (stats.rxMeter.getTotal() < 60) Thread.sleep(10);
                stop.value = 0;
                // The tun should hold the 40 bytes and then those same first 20, in arrival order.
                byte[] expected = new byte[60];
                System.arraycopy(packet, 4, expected, 0, 40);
                System.arraycopy(packet, 4, expected, 40, 20);
                assertArrayEquals(expected, tun.toByteArray());
            }
        }
    }
}
