/*
 * Decodes a composite value by running a fixed list of decoders one after another over input that
 * arrives in chunks. Each decoder is reset just before it starts, and buildResult is called once
 * all of them have finished. If the first decoder completes with a null value, the rest are
 * skipped and the result is null. read returns -1 while the current decoder needs more bytes, and
 * returns the bytes consumed from position once the value is done; getValue throws until then.
 */
package app.codec.io;

import codec.wire.StreamDecoder;
import stream.StreamLimitException;

/**
 * Nullable {@link StreamDecoder} base: like {@link SequenceReader}, but a {@code null}
 * value from the first reader ends the read with a {@code null} result.
 */
public abstract class NullableSequenceReader implements StreamDecoder {
    private final StreamDecoder[] readers;
    private Object result;
    /**
     * Decoder currently in progress; kept across calls so a value split over chunks resumes at the
     * right decoder.
     */
    private int index;
    private boolean finished;

    protected NullableSequenceReader(StreamDecoder... readers) {
        if ((readers == null) || (readers.length == 0)) {
            throw new IllegalArgumentException();
        } else {
            this.readers = readers;
            this.result = null;
            this.index = 0;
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
            if (bytesRead < 0) {
                return -1;
            }
            // Only the first decoder's value is checked for null; null values from later decoders
            // reach buildResult.
            if (index == 0 && readers[0].getValue() == null) {
                result = null;
                finished = true;
                return newPosition + bytesRead - position;
            }
            index++;
            if (index == readers.length) {
                break;
            }
            newPosition += bytesRead;
            length -= bytesRead;
            readers[index].reset();
        }
        result = buildResult();
        finished = true;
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
