/*
 * Decodes one boolean from a single byte through a fixed lookup table: 0 gives null, 1 gives true
 * and 2 gives false. A fresh decoder starts out marked as already holding a value, so reset must
 * come before read, and getBoolean or getValue only return once read has consumed a byte.
 */
package codec2;

import codec.wire.Codable;
import codec.wire.StreamDecoder;
import stream.StreamLimitException;

/** Decoder for boolean values actually expects a byte that is 0, 1, or 2 */
public class BooleanDecoder implements StreamDecoder {
  public static final Codable FACTORY = new BooleanDecoderFactory();
  /**
   * The wire byte is the index into this table, and index 0 is the null slot.
   */
  private static final Boolean[] VALUES = {null, true, false};

  private Boolean value = null;
  /**
   * Starts true, so read throws StreamLimitException until reset clears it.
   */
  private boolean hasValue = true;
  
  public BooleanDecoder() {
    super();
  }
  
  @Override
  public Object getValue() {
    return getBoolean();
  }

  @Override
  public void reset() {
    hasValue = false;
  }
  
  @Override
  public int read(byte[] buffer, int offset, int count) {
    if(offset < 0 || count < 0 || offset + count > buffer.length) throw new IllegalArgumentException();
    
    if(hasValue) throw new StreamLimitException();
    
    if(count == 0) return -1;
    
    // attempt to set value based on a one-byte lookup
    try {
      // A negative byte or one above 2 falls outside the table and is reported as
      // StreamLimitException.
      value = VALUES[buffer[offset]];
    } catch(IndexOutOfBoundsException ex) {
      throw new StreamLimitException();
    }
    // Only one byte is taken per value; a further read throws until the next reset.
    hasValue = true;
    
    return 1;
  }

  public Boolean getBoolean() {
    if(!hasValue) throw new StreamLimitException();
    return value;
  }
}
