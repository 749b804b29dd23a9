/*
 * Decodes a String sent as an IntegerDecoder length prefix followed by that many bytes, turned
 * into text with the platform default charset. Input may be split anywhere: a partial prefix stays
 * inside lengthDecoder, and partial content gathers in buffer until expectedLength bytes are
 * there. reset must precede each value; it creates the length decoder on first use and clears all
 * progress.
 */
package codec2;

import codec.wire.Codable;
import codec.wire.StreamDecoder;
import java.util.Arrays;
import stream.StreamLimitException;

/** String decoder */
public class StringDecoder implements StreamDecoder {
  public static final Codable FACTORY = new StringDecoderFactory();

  private String value = null;
  private boolean hasValue = true;
  /**
   * True while the length prefix is still being decoded.
   */
  private boolean readingLength = true;
  private byte[] buffer = null;
  /**
   * Count of content bytes already held in buffer, separate from the read parameter of the same
   * name.
   */
  private int offset = 0;
  private IntegerDecoder lengthDecoder = null;
  
  public StringDecoder() {
    super();
  }

  @Override
  public Object getValue() {
    return getString();
  }

  @Override
  public void reset() {
    if(lengthDecoder == null) lengthDecoder = new IntegerDecoder();
    lengthDecoder.reset();
    buffer = null;
    hasValue = false;
    readingLength = true;
    offset = 0;
  }
  
  @Override
  public int read(byte[] bytes, int offset, int count) {
    if(offset < 0 || count < 0 || offset + count > bytes.length) throw new IllegalArgumentException();
    
    if(hasValue) throw new StreamLimitException();
    
    if(count == 0) return -1;
    
    int cnt = offset;
    if(readingLength) {
      // parse length
      int ret = lengthDecoder.read(bytes, offset, count);
      // The prefix is incomplete, but its bytes are already held by lengthDecoder, so the caller
      // continues with the next unread byte.
      if(ret < 0) return -1;
      Integer val = lengthDecoder.getInteger();
      
      // A null prefix decodes to a null string and a zero prefix to "", so the two stay distinct
      // on the wire.
      if(val == null) {
        value = null;
        hasValue = true;
        return ret;
      } else if(val == 0) {
        value = "";
        hasValue = true;
        return ret;
      } else if(val < 0) {
        throw new StreamLimitException();
      } else {
          offset += ret;
          count -= ret;
          
          readingLength = false;
      }
    }

    int expectedLength = lengthDecoder.getInteger();
    if(buffer == null) {
      
      // When the whole content is in this chunk, the string is built straight from the input
      // without copying.
      if(count >= expectedLength) {
        value = new String(bytes, offset, expectedLength);
        hasValue = true;
        // Bytes consumed by this call, counting any prefix bytes read in this same call.
        return offset + expectedLength - cnt;
      }
      
      // count can be 0 here when the prefix filled the chunk exactly, leaving an empty buffer for
      // ensureCapacity to grow later.
      buffer = new byte[count];
      System.arraycopy(bytes, offset, buffer, 0, count);
      this.offset = count;
    } else {
      int l = expectedLength - this.offset;
      if(count >= l) {
        // Grows the buffer to exactly expectedLength so the final String is built from a full
        // buffer.
        ensureCapacity(expectedLength, expectedLength);
        System.arraycopy(bytes, offset, buffer, this.offset, l);
        this.value = new String(buffer, 0, expectedLength);
        buffer = null;
        hasValue = true;
        
        return offset + l - cnt;
      }
      
      ensureCapacity(this.offset + count, expectedLength);
      System.arraycopy(bytes, offset, buffer, this.offset, count);
      this.offset += count;
    }
    
    return -1;
  }

  private void ensureCapacity(int required, int expectedLength) {
    if(buffer.length < required) {
      // Grows to the larger of the need and double the current size, but never past
      // expectedLength; long math keeps the doubling from overflowing int. Example: length 4, need
      // 6, expected 100 gives 8.
      long size = Math.max((long) required, 2L * buffer.length);
      buffer = Arrays.copyOf(buffer, (int) Math.min((long) expectedLength, size));
    }
  }

  public String getString() {
    if(!hasValue) throw new StreamLimitException();
    return value;
  }
}
