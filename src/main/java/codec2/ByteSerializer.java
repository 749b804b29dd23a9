/*
 * Writes a Byte as exactly one byte, which ByteDecoder reads back unchanged. Null has no wire form
 * here and both overloads reject it with IllegalArgumentException.
 */
package codec2;

import app.stream.api.ByteSinkWriter;
import java.io.OutputStream;

/** Encoder for byte values, written as the single byte itself */
public class ByteSerializer extends TypedSerializer<Byte> {
  public static final ByteSerializer INSTANCE = new ByteSerializer();
  
  private ByteSerializer() {
    super();
  }

  @Override
  public void encode(Byte obj, OutputStream outputStream) throws java.io.IOException {
    if(obj == null) {
      throw new IllegalArgumentException();
    }
    
    // The Byte unboxes and widens to int, and OutputStream.write keeps only its low 8 bits, so -1
    // goes out as 0xFF.
    outputStream.write(obj);
  }
  
  @Override
  public void encode(Byte object, ByteSinkWriter byteSinkWriter) {
    if(object == null) {
      throw new IllegalArgumentException();
    }
    
    byteSinkWriter.writeByte(object);
  }
}
