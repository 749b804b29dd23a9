package app.io;

/** Marks the stream codecs. */
public interface StreamEncoder {
}
