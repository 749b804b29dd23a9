package app.codec.io;

import codec.wire.StreamDecoder;
import stream.StreamLimitException;

/**
 * Base {@link StreamDecoder} for fixed-sequence composite decoding &mdash;
 * chains an ordered list of {@code StreamDecoder} readers and delegates
 * object construction to the abstract {@link #buildResult} method.
 */
public abstract class SequenceReader implements StreamDecoder {
    private final StreamDecoder[] readers;
    private Object result;
    private int index;
    private boolean finished;

    protected SequenceReader(StreamDecoder... readers) {
        if ((readers == null) || (readers.length == 0)) {
            throw new IllegalArgumentException();
        } else {
            this.readers = readers;
            this.result = null;
            this.index = 0;
            // Starts finished, so read throws StreamLimitException until reset is called.
            this.finished = true;
        }
    }

    public void reset() {
        index = 0;
        finished = false;
        readers[0].reset();
    }

    public final int read(byte[] bytes, int position, int length) {
        if (finished) {
            throw new StreamLimitException();
        }
        int bytesRead;
        int newPosition = position;
        while (true) {
            bytesRead = readers[index].read(bytes, newPosition, length);
            // Returns -1 with index unchanged, so the next call resumes with the same reader.
            if (bytesRead < 0) {
                return -1;
            }
            index++;
            if (index == readers.length) {
                break;
            }
            newPosition += bytesRead;
            length -= bytesRead;
            // Each later reader is reset only just before its first use.
            readers[index].reset();
        }
        result = buildResult();
        finished = true;
        // Bytes consumed in this call, e.g. position 4 and readers taking 2, 6 and 1 give 12 + 1 -
        // 4 = 9.
        return newPosition + bytesRead - position;
    }

    public final Object getValue() {
        if (!finished) {
            throw new StreamLimitException();
        }
        return result;
    }

    /** Combine the individual read values into the composite object. */
    protected abstract Object buildResult();
}
