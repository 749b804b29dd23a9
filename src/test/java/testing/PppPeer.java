package testing;

import hdlc.HdlcCodec;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/** A PPP peer on a socket, its frames in HDLC-like framing, as a dial-up client sends them. */
public final class PppPeer implements Closeable {
    private final Deque<byte[]> frames = new ArrayDeque<>();
    /**
     * Each decoded frame is copied out of the codec's array into the queue that next() drains.
     */
    private final HdlcCodec hdlc = new HdlcCodec((array, off, len) -> frames.add(Arrays.copyOfRange(array, off, off + len)));
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    public PppPeer(InetSocketAddress address) throws IOException {
        socket = new Socket(address.getAddress(), address.getPort());
        // A silent peer makes reads time out after 10 seconds instead of blocking next() forever.
        socket.setSoTimeout(10000);
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    public void send(int protocol, byte... packet) throws IOException {
        byte[] frame = new byte[2 + packet.length];
        frame[0] = (byte) (protocol >> 8);
        frame[1] = (byte) protocol;
        System.arraycopy(packet, 0, frame, 2, packet.length);
        // Escaping can double every byte; the 16 extra bytes leave room for flags and the check
        // sequence.
        byte[] wire = new byte[2 * frame.length + 16];
        out.write(wire, 0, hdlc.encodeFrame(frame, 0, frame.length, wire, 0));
    }

    /** The next frame of the protocol, without its protocol field. */
    public byte[] next(int protocol) throws IOException {
        byte[] buffer = new byte[4096];
        while (true) {
            while (!frames.isEmpty()) {
                byte[] f = frames.poll();
                // Frames of any other protocol are discarded, not kept for a later call.
                if (((f[0] & 0xFF) << 8 | f[1] & 0xFF) == protocol) return Arrays.copyOfRange(f, 2, f.length);
            }
            int n = in.read(buffer);
            // End of stream before a matching frame arrives.
            if (n < 0) throw new IOException("closed");
            hdlc.decodeInput(buffer, 0, n);
        }
    }

    /** A control protocol packet: code, id, length, data. */
    public static byte[] packet(int code, int id, byte... data) {
        byte[] p = new byte[4 + data.length];
        p[0] = (byte) code;
        p[1] = (byte) id;
        p[2] = (byte) (p.length >> 8);
        p[3] = (byte) p.length;
        System.arraycopy(data, 0, p, 4, data.length);
        return p;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
