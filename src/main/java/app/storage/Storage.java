/*
 * Key-value store contract. Values go in through an Encodable or a Serializer and come back out
 * into a caller-given Encodable or StreamDecoder.
 */
package app.storage;

import codec.wire.Serializer;
import codec.wire.StreamDecoder;
import stream.Encodable;

public interface Storage {

    void putStream(String key, Encodable objStream);

    Encodable getStream(String key, Encodable str);

    Object get(String key, StreamDecoder decoderStream);

    void put(String key, Serializer ser, Object obj);
    void put(String key, Serializer ser, Object obj, boolean commit);

    boolean contains(String key);

}
