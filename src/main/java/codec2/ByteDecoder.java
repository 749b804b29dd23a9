/*
 * Decodes one byte value from the first byte it is given. A fresh decoder counts as complete, so
 * read throws until reset clears the flag, and getByte throws between reset and the first byte
 * read.
 */
package codec2;

import codec.wire.Codable;
import codec.wire.StreamDecoder;
import stream.StreamLimitException;

/** Decoder for byte values, read as the single byte itself */
public class ByteDecoder implements StreamDecoder {
  public static final Codable FACTORY = new ByteDecoderFactory();
  
  private Byte value = null;
  private boolean hasValue = true;
  
  public ByteDecoder() {
    super();
  }
  
  @Override
  public Object getValue() {
    return getByte();
  }

  @Override
  public void reset() {
    hasValue = false;
  }
  
  @Override
  public int read(byte[] bytes, int offset, int count) {
    // Once a byte is taken, further reads throw until the next reset.
    if(hasValue) throw new StreamLimitException();
    
    if(count > 0) {
      value = bytes[offset];
      hasValue = true;
      // Consumes exactly one byte whatever the count.
      return 1;
    }
    
    // A negative count is only rejected here, after the count > 0 branch; a zero count returns -1,
    // meaning nothing was consumed.
    if(count < 0) throw new IndexOutOfBoundsException();
    
    return -1;
  }

  public Byte getByte() {
    if(!hasValue) throw new StreamLimitException();
    return value;
  }
}
