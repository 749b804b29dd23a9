package codec2;

import app.stream.api.ByteSinkWriter;
import codec.wire.Serializer;
import java.io.IOException;
import java.io.OutputStream;

/** A {@link Serializer} for values of one type: each serializer of this package encodes its type, this hands it the value. */
public abstract class TypedSerializer<T> implements Serializer {

  public abstract void encode(T object, OutputStream outputStream) throws IOException;

  public abstract void encode(T object, ByteSinkWriter byteSinkWriter);

  /**
   * The cast is unchecked. A value of the wrong type fails with ClassCastException once the
   * subclass's encode receives it.
   */
  @SuppressWarnings("unchecked")
  public void writeTo(Object object, OutputStream outputStream) throws IOException {
    encode((T) object, outputStream);
  }

  @SuppressWarnings("unchecked")
  public void writeTo(Object object, ByteSinkWriter byteSinkWriter) {
    encode((T) object, byteSinkWriter);
  }
}
