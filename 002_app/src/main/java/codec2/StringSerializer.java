package codec2;

import app.stream.api.ByteSinkWriter;
import codec.wire.Serializer;
import java.io.IOException;
import java.io.OutputStream;

/** Encoder for string values */
public class StringSerializer implements Serializer {
  public static final StringSerializer INSTANCE = new StringSerializer();

  public void writeTo(Object object, java.io.OutputStream outputStream) throws java.io.IOException {
    encode((String) object, outputStream);
  }

  public void writeTo(Object object, ByteSinkWriter byteSinkWriter) {
    encode((String) object, byteSinkWriter);
  }

  private StringSerializer() {
    super();
  }

  public void encode(String obj, OutputStream outputStream) throws IOException {
    if(obj == null) {
      IntegerSerializer.INSTANCE.encode(null, outputStream);
    } else {
      byte[] encoded = obj.getBytes();
      IntegerSerializer.INSTANCE.encode(encoded.length, outputStream);
      outputStream.write(encoded);
    }
  }
  
  public void encode(String object, ByteSinkWriter byteSinkWriter) {
    if(object == null) {
      IntegerSerializer.INSTANCE.encode(null, byteSinkWriter);
    } else {
      byte[] encoded = object.getBytes();
      IntegerSerializer.INSTANCE.encode(encoded.length, byteSinkWriter);
      byteSinkWriter.write(encoded);
    }
  }
}
