package frame.ip;

import app.tunnel2.PppLink;
import app.window.ChunkInfo;
import net.prinemex.Address;
import net.fentarel.ByteSink;

/**
 * Writes a frame with its protocol field, adding an IPv4 header for IPv4 frames.
 * 
 */
public class FrameEncoder implements ByteSink {
    private final PppLink options;
    
    /* (non-Javadoc)
     * @see net.fentarel.ByteSink#write(java.lang.Object, byte[], int, int)
     */
    @Override
    public int write(Object from, byte[] to, int posn, int buffSize) {
        return encode((Frame) from, to, posn, buffSize);
    }

    public FrameEncoder(PppLink options) {
        this.options = options;
    }

    /**
     * Writes the protocol field, then the body. Returns the bytes written, including the protocol
     * field.
     */
    public int encode(Frame frame, byte[] buffer, int posn, int buffSize) {
        int dataLength = 0, size = 0;
        final int code = frame.getCode();
        // One byte is used only when the code's high byte is zero and linkUp is set. Otherwise
        // both bytes go out high byte first, e.g. 0x21 is written as 00 21.
        if(((code & 0xff00)==0) & options.linkUp) {
            size=1; // one-byte protocol field
        } else {
            buffer[posn] = (byte) (code >>> 8);
            ++posn;
            size=2;
        }
        buffer[posn] = (byte) code;
        ++posn;
        switch(frame.getType3()) {
            case IPv4: {
                final ChunkInfo chunk = (ChunkInfo) frame;
                // IP Header
                {
                    // The 20-byte header has no options. Total length (bytes 2-3) and checksum
                    // (10-11) are filled in after the body is read, since both depend on its
                    // length.
                    buffer[posn + 0] = 0x45;
                    buffer[posn + 1] = (byte)chunk.getKey();
                    // 0x4500 (version and header length) + 0x3c00 (TTL 60) + type of service
                    int sum = 0x8100 + ((byte)chunk.getKey() & 0xff);
                    dataLength = chunk.getStart();
                    buffer[posn + 4] = (byte) (dataLength >>> 8);
                    buffer[posn + 5] = (byte) (dataLength >>> 0);
                    sum += dataLength & 0xffff;
                    // Fragment offset is in 8-byte units, kept to 13 bits. E.g. getEnd 1480 gives
                    // 185, so bytes 0x00 0xB9. The top three bits are left for the flag set below.
                    buffer[posn + 6] = (byte) ((dataLength = (chunk.getEnd() >>> 3)) >>> 8 & 0x1f);
                    buffer[posn + 7] = (byte) (dataLength >>> 0);
                    sum += dataLength & 0x1fff;
                    buffer[posn + 8] = (byte) 60; // TTL
                    buffer[posn + 9] = chunk.getType();
                    sum += buffer[posn + 9] & 0xff;
                    // The owner address is written at bytes 12-15 and the value address at bytes
                    // 16-19.
                    dataLength = ((Address)chunk.getOwner()).value;
                    buffer[posn + 12] = (byte) (dataLength >>> 24);
                    buffer[posn + 13] = (byte) (dataLength >>> 16);
                    buffer[posn + 14] = (byte) (dataLength >>> 8);
                    buffer[posn + 15] = (byte) (dataLength >>> 0);
                    // Each 32-bit address joins the sum as two 16-bit words.
                    sum += (dataLength & 0xffff) + (dataLength >>> 16 & 0xffff);
                    dataLength = ((Address)chunk.getValue()).value;
                    buffer[posn + 16] = (byte) (dataLength >>> 24);
                    buffer[posn + 17] = (byte) (dataLength >>> 16);
                    buffer[posn + 18] = (byte) (dataLength >>> 8);
                    buffer[posn + 19] = (byte) (dataLength >>> 0);
                    sum += (dataLength & 0xffff) + (dataLength >>> 16 & 0xffff);
                    // The body lands after the 20 header bytes. The total length counts header
                    // plus body.
                    dataLength = frame.read(buffer, posn + 20, buffSize - 20) + 20;
             
                    buffer[posn + 2] = (byte) (dataLength >>> 8);
                    buffer[posn + 3] = (byte) (dataLength >>> 0);
                    sum += dataLength & 0xffff;
                    if(chunk.isValid()) {
                        // 0x20 in byte 6 is 0x2000 in that header word, so the sum gets the same
                        // amount.
                        buffer[posn + 6] |= 0x20;
                        sum += 0x2000;
                    }
                    // Folding twice absorbs the carry the first fold can make, e.g. 0x2FFFF gives
                    // 0x10001, then 0x10002. Only the low two bytes are stored.
                    sum = (sum >>> 16) + (sum & 0xFFFF);
                    sum += (sum >>> 16);
                    sum ^= 0xFFFFL; // 0xFFFF=1111_1111_1111_1111 (16bits.)
                    buffer[posn + 10] = (byte) (sum >>> 8);
                    buffer[posn + 11] = (byte) (sum >>> 0);
                }
                // Adds the one or two protocol-field bytes to the count.
                if(dataLength > 0) dataLength += size; else dataLength = 0;
            } break;
            case PPPCP: {
                dataLength = frame.read(buffer, posn, buffSize);
                // A non-positive read reports 0 even though the protocol field was already
                // written.
                if(dataLength>0) dataLength += size; else dataLength = 0;
            }
        }
        return dataLength;
    }
}
