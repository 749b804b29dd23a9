package codec2;

import app.stream.api.ByteSinkWriter;
import codec.wire.Serializer;
import java.io.OutputStream;

/** Encoder for byte values, written as the single byte itself */
public class ByteSerializer implements Serializer {
  public static final ByteSerializer INSTANCE = new ByteSerializer();
  
  public void writeTo(Object object, java.io.OutputStream outputStream) throws java.io.IOException {
    encode((Byte) object, outputStream);
  }

  public void writeTo(Object object, ByteSinkWriter byteSinkWriter) {
    encode((Byte) object, byteSinkWriter);
  }

  private ByteSerializer() {
    super();
  }

  public void encode(Byte obj, OutputStream outputStream) throws java.io.IOException {
    if(obj == null) {
      throw new IllegalArgumentException();
    }
    
    outputStream.write(obj);
  }
  
  public void encode(Byte object, ByteSinkWriter byteSinkWriter) {
    if(object == null) {
      throw new IllegalArgumentException();
    }
    
    byteSinkWriter.writeByte(object);
  }
}
