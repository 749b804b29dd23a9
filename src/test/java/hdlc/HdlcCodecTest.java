package hdlc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** The PPP server's HDLC-like framing (RFC 1662): flags, escapes and the FCS-16. */
public class HdlcCodecTest {

    @Test
    public void framesRoundTripAndABadFcsIsDropped() {
        List<byte[]> received = new ArrayList<>();
        // Each delivered range is copied, so later decoding cannot change what was recorded.
        HdlcCodec codec = new HdlcCodec((array, off, len) -> received.add(Arrays.copyOfRange(array, off, off + len)));
        // an LCP Echo-Request with a flag and an escape octet in its data
        byte[] frame = {(byte) 0xC0, 0x21, 9, 1, 0, 12, 0, 0, 0, 0, 0x7E, 0x7D, 0x01, 0x02};
        // If every octet were escaped, 14 data octets plus a 2-octet FCS would take 32 bytes. With
        // two flags that is 34, well inside 64.
        byte[] wire = new byte[64];
        int end = codec.encodeFrame(frame, 0, frame.length, wire, 0);
        assertEquals(0x7E, wire[0]);
        assertEquals(0x7E, wire[end - 1]);
        // Escaping must keep 0x7E out of the frame body.
        for (int i = 1; i < end - 1; i++) {
            if (wire[i] == 0x7E) throw new AssertionError("a flag inside the frame");
        }
        codec.decodeInput(wire, 0, end);
        assertEquals(1, received.size());
        assertArrayEquals(frame, received.get(0));

        // Flipping one bit inside the frame keeps both flags, so the frame is still delimited but
        // its FCS no longer matches.
        wire[8] ^= 0x40;
        codec.decodeInput(wire, 0, end);
        assertEquals("a frame with a bad FCS is dropped", 1, received.size());
    }
}
