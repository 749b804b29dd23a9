/*
 * Writes a String as an IntegerSerializer length prefix followed by its bytes in the platform
 * default charset, the format StringDecoder reads. Null becomes the single zero byte of a null
 * integer, while an empty string gets the prefix 0x80, meaning length 0, and no content.
 */
package codec2;

import app.stream.api.ByteSinkWriter;
import java.io.IOException;
import java.io.OutputStream;

/** Encoder for string values */
public class StringSerializer extends TypedSerializer<String> {
  public static final StringSerializer INSTANCE = new StringSerializer();

  private StringSerializer() {
    super();
  }

  @Override
  public void encode(String obj, OutputStream outputStream) throws IOException {
    if(obj == null) {
      IntegerSerializer.INSTANCE.encode(null, outputStream);
    } else {
      // The prefix counts encoded bytes, not characters, so multi-byte characters make it larger
      // than length().
      byte[] encoded = obj.getBytes();
      IntegerSerializer.INSTANCE.encode(encoded.length, outputStream);
      outputStream.write(encoded);
    }
  }
  
  @Override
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
