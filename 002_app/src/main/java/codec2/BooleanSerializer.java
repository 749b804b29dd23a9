package codec2;

import app.stream.api.ByteSinkWriter;
import codec.wire.Serializer;
import java.io.IOException;
import java.io.OutputStream;

/** Encoder for boolean values actually encodes a byte that is 0, 1, or 2 */
public class BooleanSerializer implements Serializer {
  public static final BooleanSerializer INSTANCE = new BooleanSerializer();
  
  public void writeTo(Object object, java.io.OutputStream outputStream) throws java.io.IOException {
    encode((Boolean) object, outputStream);
  }

  public void writeTo(Object object, ByteSinkWriter byteSinkWriter) {
    encode((Boolean) object, byteSinkWriter);
  }

  private BooleanSerializer() {
    super();
  }

  public void encode(Boolean object, OutputStream outputStream) throws IOException {
    outputStream.write((object == null ? 0 :(object ? 1 : 2)));
  }
  
  public void encode(Boolean object, ByteSinkWriter byteSinkWriter) {
    byteSinkWriter.writeByte((object == null ? (byte) 0 :(object ? (byte) 1 : (byte) 2)));
  }
}
