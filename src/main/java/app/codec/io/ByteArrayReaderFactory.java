package app.codec.io;

import codec.wire.Codable;

/** Package-private {@link Codable} exposed as {@link ByteArrayReader#FACTORY}. */
class ByteArrayReaderFactory implements Codable {
    /**
     * Each call returns a new ByteArrayReader, so callers never share reader state.
     */
    public Object create() {
        return newReader();
    }

    public ByteArrayReader newReader() {
        return new ByteArrayReader();
    }
}
