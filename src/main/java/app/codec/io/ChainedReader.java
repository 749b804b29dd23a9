package app.codec.io;

import codec.wire.StreamDecoder;
import stream.StreamLimitException;

/**
 * Base {@link StreamDecoder} that runs its initial decoders in order, then keeps
 * asking {@link #nextReaders} for further decoders until none are returned,
 * and finally builds the value with {@link #buildResult}.
 */
public abstract class ChainedReader implements StreamDecoder {
    private boolean first;
    private StreamDecoder[] readers = null;
    private final StreamDecoder[] initialReaders;
    private Object result;
    private int index;
    private boolean finished;

    protected ChainedReader(StreamDecoder... readers) {
        if ((readers == null) || (readers.length == 0)) {
            throw new IllegalArgumentException();
        } else {
            this.initialReaders = readers;
            this.result = null;
            this.index = 0;
            // Starts finished, so read throws StreamLimitException until reset has been called.
            this.finished = true;
        }
    }

    public final void reset() {
        readers = initialReaders;
        index = 0;
        finished = false;
        first = true;
        // Only the first reader is reset here; each later one is reset in read just before it is
        // used.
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
                // first is true only on the call right after the initial readers finish.
                readers = nextReaders(first);
                if (readers == null || readers.length == 0) {
                    break;
                }
                index = 0;
                first = false;
            }
            newPosition += bytesRead;
            length -= bytesRead;
            readers[index].reset();
        }
        result = buildResult();
        finished = true;
        // Bytes consumed in this call, e.g. position 10 and readers taking 3 then 5 give 13 + 5 -
        // 10 = 8.
        return newPosition + bytesRead - position;
    }

    public final Object getValue() {
        if (!finished) {
            throw new StreamLimitException();
        }
        return result;
    }

    /** The decoders to run after the current ones; {@code first} is true right after the initial ones. Returning {@code null} or none completes the value. */
    protected abstract StreamDecoder[] nextReaders(boolean first);

    protected abstract Object buildResult();
}
