package app.frame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import org.junit.Test;
import welvaria.CachedByteSlice;

/** The IP tunnel's wire format: COBS frames behind the 0xFE marker. */
public class FrameCodecTest {

    private static final byte MARKER = (byte) 0xFE;

    private static void write(FrameEncoder encoder, byte[] payload) throws Exception {
        // The payload is placed at offset 4 in a buffer of 4 plus maxEncodedSize bytes. writeFrame
        // reads it from there and has the room an encoding of that length may need.
        byte[] buffer = new byte[4 + FrameEncoder.maxEncodedSize(payload.length)];
        System.arraycopy(payload, 0, buffer, 4, payload.length);
        encoder.writeFrame(buffer, 4, payload.length);
    }

    @Test
    public void framesRoundTripThroughCobs() throws Exception {
        byte[] big = new byte[5000];
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 7);
        byte[] mid = Arrays.copyOf(big, 600);
        // The frames cover marker bytes and zeros inside a payload, an empty frame, and 5000
        // bytes, long enough to span many COBS blocks.
        byte[][] frames = {
            {23, 1, 3, 0, 4, 'p', 'a', 's', 'u', 's', 'e', 'r'},
            {MARKER, 0, MARKER, MARKER, 5},
            mid,
            {},
            big,
        };
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        FrameEncoder encoder = new FrameEncoder(wire, MARKER);
        for (byte[] frame : frames) write(encoder, frame);

        byte[] bytes = wire.toByteArray();
        int markers = 0;
        for (byte b : bytes) if (b == MARKER) markers++;
        // Each frame adds exactly one marker, so any marker byte inside a payload must not appear
        // raw on the wire.
        assertEquals("the marker only starts frames", frames.length, markers);
        FrameSource decoder = new FrameDecoder(new ByteArrayInputStream(bytes), MARKER, 65645);
        for (byte[] frame : frames) {
            CachedByteSlice slice = decoder.nextFrame();
            assertArrayEquals(frame, Arrays.copyOfRange(slice.data, slice.offset, slice.offset + slice.length));
        }
        // Once the stream ends after the last frame, nextFrame returns null.
        assertNull(decoder.nextFrame());
    }
}
