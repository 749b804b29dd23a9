package app.codec.io;

import codec.wire.StreamDecoder;

/** Decorates a {@link StreamDecoder} by applying {@link #transform} to the inner reader's value. */
public abstract class TransformingReader implements StreamDecoder {
    private final StreamDecoder inner;

    protected TransformingReader(StreamDecoder inner) { this.inner = inner; }

    public final void reset() { inner.reset(); }

    public final int read(byte[] bytes, int position, int length) { return inner.read(bytes, position, length); }

    /**
     * transform runs on every getValue call; reset and read pass straight through to the inner
     * reader.
     */
    public final Object getValue() { return transform(inner.getValue()); }

    /** Adapt the inner reader's value to the target representation. */
    protected abstract Object transform(Object value);
}
