/*
 * Variable-length signed integer codec. A head byte carries the sign, the count of extra bytes and
 * the low four bits; the extra bytes hold the rest of the magnitude, least significant byte first.
 * A single zero byte stands for null. Decoding has two phases: size2 asks for one byte, the header
 * read returns how many extra bytes to supply, and the second read builds the value.
 */
package codec.primitive;

import java.io.IOException;
import java.io.OutputStream;
import stream.Encodable;
import value.IntegerValue;

public abstract class IntegerElement extends IntegerValue implements Encodable {

    private transient boolean expectingHeader;
    private transient boolean negative;
    private transient int low;
    
    public IntegerElement(Integer value) {
        super(value);
    }    


    @Override
    public void writeTo(OutputStream os) throws IOException {
        writeInteger((Integer)getValue(), os);
    }


    public static void writeInteger(Integer value, OutputStream os) throws IOException {        
        if (value == null) os.write((byte)0);
        else {
            int oct; // head byte
            Integer high; // bits above the low nibble
            // A negative value stores its magnitude with bit 7 clear. Example: -3 gives oct (16 -
            // 13) & 15 = 3 and high 0, so the single byte 0x03. -16 gives oct 0 and high 1, so the
            // bytes 0x10 0x01.
            if (value < 0) {
                oct = value & 0xf;
                oct = (16 - oct) & 0xf;
                high = (-(value+16)) >> 4;
                high = high + 1;                
            } else {
                // Bit 7 set marks a non-negative value, so 0 encodes as 0x80 and never clashes
                // with the null byte. Example: 300 (0x12C) gives oct 0x8C and high 0x12.
                oct = value & 0xf | (1<<7);
                high = value >> 4;                
            }
            int pos = 0;
            byte[] buffer = new byte[7];
            // Emits high one byte at a time, low byte first, and counts the bytes in pos. For 300
            // this leaves pos 1 with buffer[1] = 0x12.
            while (high > 0) {
                pos++;
                int j = high & 0xff;
                buffer[pos] = (byte)j;
                high = (high - j) >> 8;
            }            

  
            // The extra-byte count is placed above the low nibble. For 300 the head byte is 0x8C +
            // 0x10 = 0x9C, so the output is 9C 12.
            buffer[0] = (byte)(oct + (pos<<4));

            os.write(buffer, 0, pos+1);
        }
    }

    public IntegerElement() {
        super();
    }

    @Override
    public int size2() {
        setValue((Integer)null);
        expectingHeader = true;
        return 1;
    }

    @Override
    public int read(byte[] bytes, int offset, int length) {
        int remaining = 0;
        if (!expectingHeader) {
            int high = 0;
            int upper = offset+length-1;
            // Walks the extra bytes from last to first, so the first byte ends up lowest. For 300,
            // 0x12 shifted left 4 and ORed with low 0xC gives 0x12C back.
            for (int i = upper; i>=offset; i--) {
                high <<= 8;
                high |= (bytes[i] + 256) & 0xff;
            }
        
            high <<= 4;
            
            high |= low;

            if (negative) {high = -high;}

            setValue(high);
        } else {        
            // A zero head byte means null and completes the value with no further bytes.
            if (bytes[offset] == 0) {
                setValue((Integer)null);                
            } else {                
                expectingHeader = false;
                
                // header: bit 7 clear for negative, bits 4-6 extra byte count, bits 0-3 low nibble
                int oct = (bytes[offset] + 256) & 0xff;
                negative = (oct & (1<<7)) == 0;
                low = oct & 0xf;                          
                
                remaining = (oct & (7<<4))>>4;
                // With no extra bytes, the low nibble is the whole magnitude, so the value is set
                // now and 0 is returned.
                if (remaining == 0) {
                    if (negative) {
                        setValue(-low);
                    } else {
                        setValue(low);
                    }
                }
            }
        }
        return remaining;
    }


}
