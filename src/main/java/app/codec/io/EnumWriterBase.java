package app.codec.io;

import app.stream.api.ByteSinkWriter;
import codec.wire.Serializer;
import codec2.IntegerSerializer;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Abstract base for enum writers &mdash; encodes the enum's code as a nullable integer via {@link IntegerSerializer}.
 * The code strategy is supplied by subclasses via {@link #toCode(Enum)}, e.g. the declaration ordinal
 * ({@link OrdinalEnumWriter}); a {@code null} enum is written as a null integer.
 */
public abstract class EnumWriterBase implements Serializer {
    /**
     * Any argument that is not an Enum or null fails with ClassCastException.
     */
    public void writeTo(Object enm, OutputStream stream) throws IOException {
        writeEnum((Enum<?>) enm, stream);
    }

    public void writeTo(Object enm, ByteSinkWriter sink) {
        writeEnum((Enum<?>) enm, sink);
    }

    public final void writeEnum(Enum<?> enm, OutputStream stream) throws IOException {
        // toCode is never called with null; a null enum writes a null integer instead.
        IntegerSerializer.INSTANCE.encode((enm == null) ? null : toCode(enm), stream);
    }

    public final void writeEnum(Enum<?> enm, ByteSinkWriter sink) {
        IntegerSerializer.INSTANCE.encode((enm == null) ? null : toCode(enm), sink);
    }

    /** Resolve an enum constant to its integer code. */
    protected abstract int toCode(Enum<?> enm);
}
