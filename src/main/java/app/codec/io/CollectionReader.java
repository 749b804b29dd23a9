/*
 * Decodes a count-prefixed collection from input that arrives in chunks. It creates the collection
 * with the supplied factory and adds one value from the shared element reader for each counted
 * element. After reset, read returns -1 while more bytes are needed, and returns the bytes
 * consumed from position once the last element is added. A null count gives a null collection and
 * zero an empty new one. The element reader is reset before each element and keeps its own partial
 * state when an element spans chunks.
 */
package app.codec.io;

import app.util.Factory;
import codec.wire.StreamDecoder;
import codec2.IntegerDecoder;
import java.util.Collection;
import stream.StreamLimitException;

/**
 * Streaming {@link StreamDecoder} for any {@link Collection}; the count prefix
 * uses {@link IntegerDecoder} and each element is read with the element reader.
 */
public class CollectionReader implements StreamDecoder {
    private IntegerDecoder lengthDecoder = null;
    private Collection collection;
    private boolean finished = true;
    private boolean lengthPending = true;
    /**
     * Elements still to decode; set from the count and decremented after each add.
     */
    private int remaining = 0;
    private final Factory collectionFactory;
    private final StreamDecoder elementReader;

    public Object getValue() { return getCollection(); }

    public CollectionReader(Factory collectionFactory, StreamDecoder elementReader) {
        this.collectionFactory = collectionFactory;
        this.elementReader = elementReader;
        collection = null;
        // Starts finished so read rejects calls until reset.
        finished = true;
    }

    /**
     * Only the prefix state is rearmed here; collection and remaining are replaced once the new
     * count has been decoded.
     */
    public void reset() {
        if (lengthDecoder == null) { lengthDecoder = new IntegerDecoder(); }
        lengthDecoder.reset();
        finished = false;
        lengthPending = true;
    }

    public int read(byte[] bytes, int position, int length) {
        if (position < 0 || length < 0 || position + length > bytes.length) {
            throw new IllegalArgumentException();
        }
        if (!finished) {
            if (length != 0) {
                int current;
                if (lengthPending) {
                    int bytesRead = lengthDecoder.read(bytes, position, length);
                    if (bytesRead < 0) {
                        return -1;
                    } else {
                        Integer size = lengthDecoder.getInteger();
                        if (size == null) {
                            collection = null;
                            finished = true;
                            return bytesRead;
                        } else {
                            // Any non-null count creates a fresh collection, so a zero count
                            // yields an empty collection rather than null.
                            collection = (Collection) collectionFactory.create();
                            if (size == 0) {
                                finished = true;
                                return bytesRead;
                            } else {
                                current = position + bytesRead;
                                length -= bytesRead;
                                elementReader.reset();
                                lengthPending = false;
                                remaining = size;
                            }
                        }
                    }
                } else {
                    current = position;
                }
                // Example: with count 3, a chunk that holds two whole elements and half of the
                // third adds two elements, leaves remaining at 1 and returns -1; the next call
                // continues the third element.
                while (length > 0) {
                    int bytesRead = elementReader.read(bytes, current, length);
                    if (bytesRead < 0) {
                        return -1;
                    } else {
                        // The element's value is taken here, before the reader is reset for the
                        // next element.
                        collection.add(elementReader.getValue());
                        --remaining;
                        if (remaining == 0) {
                            finished = true;
                            // The returned count covers any prefix bytes and all elements consumed
                            // in this call.
                            return (current + bytesRead) - position;
                        } else {
                            current += bytesRead;
                            length -= bytesRead;
                            elementReader.reset();
                        }
                    }
                }
            }
            return -1;
        } else {
            // A reader that was never reset has no decoder, which separates that misuse from
            // reading past a complete value.
            if (lengthDecoder == null) {
                throw new IllegalStateException();
            } else {
                throw new StreamLimitException();
            }
        }
    }

    public Collection getCollection() {
        if (!finished) {
            throw new StreamLimitException();
        } else {
            return collection;
        }
    }
}
