package app.codec.io;

import app.stream.api.ByteSinkWriter;
import codec.wire.Serializer;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base {@link Serializer} for fields that may be {@code null}: a {@code null}
 * value is passed to the inner writer, any other value is written by
 * {@link #writeNonNull}.
 */
public abstract class NullableWriter implements Serializer {
    private final Serializer inner;

    public NullableWriter(Serializer inner) {
        this.inner = inner;
    }

    public final void writeTo(Object object, OutputStream stream) throws IOException {
        if (object == null) {
            // The inner writer alone decides how null is encoded.
            inner.writeTo(null, stream);
        } else {
            // writeNonNull is never called with null.
            writeNonNull(object, stream);
        }
    }

    protected abstract void writeNonNull(Object object, OutputStream stream) throws IOException;

    public final void writeTo(Object object, ByteSinkWriter sink) {
        if (object == null) {
            inner.writeTo(null, sink);
        } else {
            writeNonNull(object, sink);
        }
    }

    protected abstract void writeNonNull(Object object, ByteSinkWriter sink);
}
