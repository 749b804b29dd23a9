/*
 * Decodes a count-prefixed map from input that arrives in chunks. It creates the map with the
 * supplied factory and fills it with one key and one value per counted entry. After reset, read
 * alternates between the key reader and the value reader, returning -1 while more bytes are needed
 * and the bytes consumed from position once the last entry is stored. A null count yields a null
 * map and zero an empty new map. Both readers are reused for every entry and reset just before
 * each use.
 */
package app.codec.io;

import app.util.Factory;
import codec.wire.StreamDecoder;
import codec2.IntegerDecoder;
import java.util.Map;
import stream.StreamLimitException;

/**
 * Streaming {@link StreamDecoder} for any {@link Map}; the count prefix uses
 * {@link IntegerDecoder}, key/value pairs are read alternately with the
 * key and value readers.
 */
public class MapReader implements StreamDecoder {
    private IntegerDecoder decoder = null;
    private Map map;
    private boolean finished = true;
    private boolean lengthPending = true;
    /**
     * Which reader the next bytes belong to; it persists across calls, so a chunk ending between a
     * key and its value resumes at the value.
     */
    private boolean expectingKey = true;
    /**
     * Entries still to store, counted per key/value pair.
     */
    private int remaining = 0;
    private final Factory mapFactory;
    private final StreamDecoder keyReader;
    private final StreamDecoder valueReader;

    public Object getValue() { return getMap(); }

    public MapReader(Factory mapFactory, StreamDecoder keyReader, StreamDecoder valueReader) {
        this.mapFactory = mapFactory;
        this.keyReader = keyReader;
        this.valueReader = valueReader;
        map = null;
        // Starts finished so read throws until reset.
        finished = true;
    }

    public void reset() {
        if (decoder == null) { decoder = new IntegerDecoder(); }
        decoder.reset();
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
                    int bytesRead = decoder.read(bytes, position, length);
                    if (bytesRead < 0) {
                        return -1;
                    } else {
                        Integer size = decoder.getInteger();
                        if (size == null) {
                            map = null;
                            finished = true;
                            return bytesRead;
                        } else {
                            // Any non-null count gets a fresh map, so zero yields an empty map,
                            // not null.
                            map = (Map)mapFactory.create();
                            if (size == 0) {
                                finished = true;
                                return bytesRead;
                            } else {
                                current = position + bytesRead;
                                length -= bytesRead;
                                keyReader.reset();
                                lengthPending = false;
                                expectingKey = true;
                                remaining = size;
                            }
                        }
                    }
                } else {
                    current = position;
                }
                while (length > 0) {
                    int bytesRead;
                    if (expectingKey) {
                        bytesRead = keyReader.read(bytes, current, length);
                        if (bytesRead < 0) {
                            return -1;
                        }
                        // The key is done, so the position moves past its bytes and the value
                        // reader is armed; the key's value stays in keyReader until the entry is
                        // put.
                        current += bytesRead;
                        length -= bytesRead;
                        valueReader.reset();
                        expectingKey = false;
                    } else {
                        bytesRead = valueReader.read(bytes, current, length);
                        if (bytesRead < 0) {
                            return -1;
                        }
                        // Duplicate keys overwrite earlier entries through put, so the map can end
                        // up smaller than the count.
                        map.put(keyReader.getValue(), valueReader.getValue());
                        --remaining;
                        if (remaining == 0) {
                            finished = true;
                            // Example: count 1 in a 1-byte prefix, a 2-byte key and a 3-byte value
                            // in one chunk at position 10 give current 13, so the call returns 13
                            // + 3 - 10 = 6.
                            return (current + bytesRead) - position;
                        }
                        current += bytesRead;
                        length -= bytesRead;
                        keyReader.reset();
                        expectingKey = true;
                    }
                }
            }
            return -1;
        } else {
            // Reading after completion, or before any reset, is rejected here.
            throw new StreamLimitException();
        }
    }

    public Map getMap() {
        if (!finished) {
            throw new StreamLimitException();
        } else {
            return map;
        }
    }
}
