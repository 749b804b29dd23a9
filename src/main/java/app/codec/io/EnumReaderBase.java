package app.codec.io;

import codec.wire.StreamDecoder;
import codec2.IntegerDecoder;
import stream.StreamLimitException;

/**
 * Abstract decoder base &mdash; reads a nullable integer with {@link IntegerDecoder}, resolves the integer code to an enum via {@link #fromOrdinal(int)}.
 * Used by {@link ClassEnumReader}; subclasses supply the resolver only.
 * A null integer code maps to a {@code null} enum.
 */
public abstract class EnumReaderBase implements StreamDecoder {
    /**
     * A new reader starts complete, so read and getEnum throw StreamLimitException until reset is
     * called; reset is needed before every value.
     */
    private IntegerDecoder decoder = null;
    private Enum value = null;
    private boolean complete = true;

    public Object getValue() { return getEnum(); }

    public final void reset() {
        if (decoder == null) { decoder = new IntegerDecoder(); }
        decoder.reset();
        complete = false;
    }

    public final int read(byte[] bytes, int position, int length) {
        if (complete) { throw new StreamLimitException(); }
        int bytesRead = decoder.read(bytes, position, length);
        // A negative count means the integer is not finished yet. The enum is resolved only once
        // the integer is finished, and a null code gives a null enum.
        if (bytesRead >= 0) {
            Integer ordinal = decoder.getInteger();
            value = ordinal == null ? null : fromOrdinal(ordinal);
            complete = true;
        }
        return bytesRead;
    }

    public final Enum getEnum() {
        if (! complete) { throw new StreamLimitException(); }
        return value;
    }

    /** Resolve the integer code to an enum constant. */
    protected abstract Enum fromOrdinal(int ordinal);
}
