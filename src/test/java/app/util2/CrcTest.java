package app.util2;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** The frame check sequences that hdlc.HdlcCodec puts on and checks on PPP frames. */
public class CrcTest {

    private static final byte[] CHECK = "123456789".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void standardCheckValues() {
        // Both values are the standard check values for "123456789": CRC-16 with a final XOR of
        // 0xFFFF, and CRC-32 with a final complement.
        assertEquals(0x906E, Crc.updateCrc16(0xFFFF, CHECK, 0, CHECK.length) ^ 0xFFFF);
        assertEquals(0xCBF43926, ~Crc.updateCrc32(0xFFFFFFFF, CHECK, 0, CHECK.length));
        // HdlcCodec starts the FCS-16 of an uncompressed frame after the FF 03 header at 0x3de3
        assertEquals(0x3DE3, Crc.updateCrc16(0xFFFF, new byte[] {(byte) 0xFF, 0x03}, 0, 2));
    }

    @Test
    public void frameWithItsFcsLeavesTheGoodResidue() {
        int fcs16 = Crc.updateCrc16(0xFFFF, CHECK, 0, CHECK.length) ^ 0xFFFF;
        int fcs32 = ~Crc.updateCrc32(0xFFFFFFFF, CHECK, 0, CHECK.length);
        int crc16 = 0xFFFF, crc32 = 0xFFFFFFFF;
        for (byte b : CHECK) {
            crc16 = Crc.updateCrc16(crc16, b);
            crc32 = Crc.updateCrc32(crc32, b);
        }
        // The FCS-16 is fed back low byte first. A frame followed by its own FCS leaves the fixed
        // good residue 0xF0B8 in the register.
        crc16 = Crc.updateCrc16(Crc.updateCrc16(crc16, (byte) fcs16), (byte) (fcs16 >> 8));
        // The FCS-32 is fed back least significant byte first, leaving the residue 0xDEBB20E3.
        for (int i = 0; i < 4; i++) crc32 = Crc.updateCrc32(crc32, (byte) (fcs32 >> (8 * i)));
        assertEquals(0xF0B8, crc16);
        assertEquals(0xDEBB20E3, crc32);
    }
}
