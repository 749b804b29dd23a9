/*
 * Decodes a length-prefixed byte array from input that may arrive over several calls. reset must
 * come first. After that, each read returns -1 while more bytes are needed, or the number of bytes
 * it consumed from position once the array is complete. A null prefix yields a null array and a
 * zero prefix an empty one; getBuffer and getValue throw until the array is complete.
 */
package app.codec.io;

import codec.wire.Codable;
import codec.wire.StreamDecoder;
import codec2.IntegerDecoder;
import stream.StreamLimitException;

/**
 * Streaming {@link StreamDecoder} for {@code byte[]}. The length prefix
 * uses {@link IntegerDecoder}; payload bytes are
 * {@code System.arraycopy}'d directly from the incoming buffer, possibly
 * across several calls.
 */
public class ByteArrayReader implements StreamDecoder {
    /**
     * Shared factory whose create returns a new ByteArrayReader.
     */
    public static final Codable FACTORY = new ByteArrayReaderFactory();

    /**
     * Destination array, allocated once the prefix is known; it stays null when the prefix was
     * null.
     */
    private byte[] buffer = null;
    private IntegerDecoder decoder = null;
    /**
     * Number of payload bytes already copied into buffer by earlier calls.
     */
    private int offset = 0;
    /**
     * Starts true so that read throws until reset is called.
     */
    private boolean finished = true;
    private boolean lengthPending = true;

    public Object getValue() { return getBuffer(); }

    public void reset() {
        // One IntegerDecoder is created lazily and reused for every later value.
        if (decoder == null) { decoder = new IntegerDecoder(); }
        decoder.reset();
        buffer = null;
        finished = false;
        lengthPending = true;
        offset = 0;
    }

    public int read(byte[] bytes, int position, int length) {
        if (position < 0 || length < 0 || position + length > bytes.length) {
            throw new IllegalArgumentException();
        }
        final int result;
        if (finished) {
            throw new StreamLimitException();
        }
        // An empty chunk cannot advance the decode, so it reports that more input is needed.
        if (length == 0) {
            result = -1;
        } else {
            int current;
            if (lengthPending) {
                int bytesRead = decoder.read(bytes, position, length);
                if (bytesRead < 0) {
                    // The prefix itself is split across chunks; the decoder keeps its partial
                    // state for the next call.
                    return -1;
                } else {
                    Integer size = decoder.getInteger();
                    if (size == null) {
                        buffer = null;
                        finished = true;
                        return bytesRead;
                    } else if (size == 0) {
                        buffer = new byte[0];
                        finished = true;
                        return bytesRead;
                    } else {
                        // Payload starts right after the prefix bytes consumed in this same chunk,
                        // and length may now be zero.
                        current = position + bytesRead;
                        length -= bytesRead;
                        lengthPending = false;
                    }
                }
            } else {
                current = position;
            }
            // The size is read from the decoder again because the local size above is only set on
            // the call that finished the prefix.
            int size = (Integer) decoder.getValue();
            if (buffer == null) {
                buffer = new byte[size];
                if (length >= size) {
                    System.arraycopy(bytes, current, buffer, 0, size);
                    finished = true;
                    // Counted from the caller's position, so any prefix bytes read in this call
                    // are included.
                    result = (current + size) - position;
                } else {
                    System.arraycopy(bytes, current, buffer, 0, length);
                    offset = length;
                    result = -1;
                }
            } else {
                // Example: size 5 with 3 bytes copied earlier leaves 2; a 4-byte chunk then copies
                // 2, returns 2 and leaves 2 bytes unread.
                int remaining = size - offset;
                if (length >= remaining) {
                    System.arraycopy(bytes, current, buffer, offset, remaining);
                    finished = true;
                    result = (current + remaining) - position;
                } else {
                    System.arraycopy(bytes, current, buffer, offset, length);
                    offset = offset + length;
                    result = -1;
                }
            }
        }
        return result;
    }

    public byte[] getBuffer() {
        if (! finished) {
            throw new StreamLimitException();
        } else {
            return buffer;
        }
    }
}
