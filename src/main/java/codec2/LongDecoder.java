/*
 * Uses the same streaming scheme as IntegerDecoder but for Long: header byte 0 is null, bit 7 set
 * means non-negative, bits 3 to 6 give how many extra bytes follow, and bits 0 to 2 hold the
 * lowest three bits of the magnitude. Extra bytes come least significant first and are shifted
 * above those three bits. State survives across read calls, and reset must precede each value.
 */
package codec2;

import codec.wire.Codable;
import codec.wire.StreamDecoder;
import stream.StreamLimitException;

/** Decoder for long values */
public class LongDecoder implements StreamDecoder {
  public static final Codable FACTORY = new LongDecoderFactory();

  private Long value = null;
  private int expectedBits = 0;
  private int shift = 0;
  private boolean negative;
  private int low;
  
  public LongDecoder() {
    super();
  }
  
  @Override
  public Object getValue() {
    return getLong();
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
        // Masking bits 3 to 6 yields the byte count already multiplied by 8. Example: header 0x8D
        // gives 8 bits, low 5, non-negative; a following 0x01 yields (1 << 3) | 5 = 13.
        expectedBits = buffer[offset] & 120;
        low = buffer[offset] & 7;
        
        if(expectedBits == 0) {
          value = (long) (negative ? -low : low);
         
          // done
          return 1;
        } else {
          count--;
          value = 0l;
          shift = 0;
          offset++;
        }
      }
    }
    
    for(; count > 0; count--) {
      // Widening to long before the shift lets bytes past the fourth land in the upper half
      // instead of wrapping.
      value |= (long) (buffer[offset] & 255) << shift;
      shift += 8;
      if(shift == expectedBits) {
        // done
        value = negative ? -((value << 3) | low) : ((value << 3) | low);
        expectedBits = 0;
       
        // Counts the bytes this call consumed, header included when it was read here.
        return offset - cnt + 1;
      }
      offset++;
    }
    
    return -1;
  }

  public Long getLong() {
    if(expectedBits != 0) throw new StreamLimitException();
    return value;
  }
}
