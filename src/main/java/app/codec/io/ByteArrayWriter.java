package app.codec.io;

import app.stream.api.ByteSinkWriter;
import codec.wire.Serializer;
import codec2.IntegerSerializer;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Serializer for {@code byte[]} &mdash; delegates to {@link IntegerSerializer}
 * for the length prefix and writes raw bytes directly. A {@code null} array
 * is written as a null length.
 */
public class ByteArrayWriter implements Serializer {
    /**
     * Stateless; the private constructor keeps INSTANCE the only instance.
     */
    public static final ByteArrayWriter INSTANCE = new ByteArrayWriter();

    /**
     * Any argument that is not a byte[] or null fails with ClassCastException.
     */
    public void writeTo(Object bytes, ByteSinkWriter sink) { writeBytes((byte[]) bytes, sink); }

    public void writeTo(Object bytes, OutputStream stream) throws IOException { writeBytes((byte[]) bytes, stream); }

    private ByteArrayWriter() {}

    public void writeBytes(byte[] bytes, OutputStream stream) throws IOException {
        // A null length marks a null array, unlike an empty array, which writes length 0 and no
        // bytes.
        if (bytes == null) {
            IntegerSerializer.INSTANCE.encode(null, stream);
        } else {
            IntegerSerializer.INSTANCE.encode(bytes.length, stream);
            // The length goes first so a reader knows how many raw bytes follow.
            stream.write(bytes);
        }
    }

    public void writeBytes(byte[] bytes, ByteSinkWriter sink) {
        if (bytes == null) {
            IntegerSerializer.INSTANCE.encode(null, sink);
        } else {
            IntegerSerializer.INSTANCE.encode(bytes.length, sink);
            sink.write(bytes);
        }
    }
}
