/*
 * Writes a Boolean as one byte, 0 for null, 1 for true and 2 for false, the same table
 * BooleanDecoder reads back. Both overloads emit identical bytes, one to an OutputStream and one
 * to a ByteSinkWriter.
 */
package codec2;

import app.stream.api.ByteSinkWriter;
import java.io.IOException;
import java.io.OutputStream;

/** Encoder for boolean values actually encodes a byte that is 0, 1, or 2 */
public class BooleanSerializer extends TypedSerializer<Boolean> {
  /**
   * Shared instance; the private constructor allows no other.
   */
  public static final BooleanSerializer INSTANCE = new BooleanSerializer();
  
  private BooleanSerializer() {
    super();
  }

  @Override
  public void encode(Boolean object, OutputStream outputStream) throws IOException {
    outputStream.write((object == null ? 0 :(object ? 1 : 2)));
  }
  
  @Override
  public void encode(Boolean object, ByteSinkWriter byteSinkWriter) {
    byteSinkWriter.writeByte((object == null ? (byte) 0 :(object ? (byte) 1 : (byte) 2)));
  }
}
