/*
 * Decodes a variable-length Integer that may arrive split across several read calls, keeping
 * partial state in fields between calls. A header byte of 0 means null; otherwise bit 7 set means
 * non-negative, bits 4 to 6 give how many extra bytes follow, and bits 0 to 3 hold the lowest four
 * bits of the magnitude. Extra bytes arrive least significant first and are placed above those
 * four bits. reset must be called before each value.
 */
package codec2;

import codec.wire.Codable;
import codec.wire.StreamDecoder;
import stream.StreamLimitException;

/** Decoder for integer values */
public class IntegerDecoder implements StreamDecoder {
  public static final Codable FACTORY = new IntegerDecoderFactory();

  private Integer value = null;
  /**
   * -1 while awaiting the header, 0 once a value is complete, otherwise the total bits of extra
   * bytes to fill.
   */
  private int expectedBits = 0;
  private int shift = 0;
  private boolean negative;
  private int low;
  
  public IntegerDecoder() {
    super();
  }
  
  @Override
  public Object getValue() {
    return getInteger();
  }

  @Override
  public void reset() {
    expectedBits = -1;
  }
  
  @Override
  public int read(byte[] buffer, int offset, int count) {
    if(offset < 0 || count < 0 || offset + count > buffer.length) throw new IllegalArgumentException();
    
    if(expectedBits == 0) throw new StreamLimitException();
    
    if(count == 0) return -1;
    
    int cnt = offset;
    if(expectedBits < 0) {
      // read first byte
      if(buffer[offset] == 0) {
        value = null;
        expectedBits = 0;

        // done
        return 1;
      } else {
        // read head
        negative = (buffer[offset] & 128) == 0;
        // Bits 4 to 6 hold the byte count n, and shifting right by one gives n times 8. Example:
        // header 0x93 has bit 7 set, n = 1 so 8 bits, low = 3; a following 0x02 yields (2 << 4) |
        // 3 = 35.
        expectedBits = ((buffer[offset] & 112) >> 1);
        low = buffer[offset] & 15;
        
        if(expectedBits == 0) {
          value = negative ? -low : low;
          
          // done
          return 1;
        } else {
          count--;
          value = 0;
          shift = 0;
          offset++;
        }
      }
    }
    
    // If input runs out, -1 is returned and shift and value carry over, so the next call continues
    // with the following byte.
    for(; count > 0; count--) {
      value |= (buffer[offset] & 255) << shift;
      shift += 8;
      if(shift == expectedBits) {
        // done
        value = negative ? -((value << 4) | low) : ((value << 4) | low);
        expectedBits = 0;
       
        // Counts the bytes this call consumed, including the header when it was read in this same
        // call.
        return offset - cnt + 1;
      }
      offset++;
    }
    
    return -1;
  }

  public Integer getInteger() {
    if(expectedBits != 0) throw new StreamLimitException();
    return value;
  }
}
