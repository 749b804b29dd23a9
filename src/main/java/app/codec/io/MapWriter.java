/*
 * Encodes a map as its size, written through IntegerSerializer, followed by each entry in entrySet
 * iteration order. Each entry is written as its key through the key writer, directly followed by
 * its value through the value writer. The stream and ByteSinkWriter overloads produce the same
 * layout. A null map writes only a null count and no entries.
 */
package app.codec.io;

import app.stream.api.ByteSinkWriter;
import codec.wire.Serializer;
import codec2.IntegerSerializer;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Length-prefixed {@link Serializer} for {@link Map}: nullable integer
 * count followed by interleaved key/value pairs.
 */
public class MapWriter implements Serializer {
    /**
     * Serializers for keys and values; each receives entries unchanged, including any null keys or
     * values the map holds.
     */
    private final Serializer keyWriter;
    private final Serializer valueWriter;

    public void writeTo(Object map, ByteSinkWriter sink) { writeMap((Map<?, ?>) map, sink); }

    public void writeTo(Object map, OutputStream stream) throws IOException { writeMap((Map<?, ?>) map, stream); }

    public MapWriter(Serializer keyWriter, Serializer valueWriter) {
        this.keyWriter = keyWriter;
        this.valueWriter = valueWriter;
    }

    public void writeMap(Map<?, ?> map, OutputStream stream) throws IOException {
        if (map == null) {
            IntegerSerializer.INSTANCE.encode(null, stream);
        } else {
            IntegerSerializer.INSTANCE.encode(map.size(), stream);
            // Keys and values are interleaved per entry, which is the order in which MapReader
            // reads them back.
            for (Map.Entry<?, ?> element : map.entrySet()) {
                keyWriter.writeTo(element.getKey(), stream);
                valueWriter.writeTo(element.getValue(), stream);
            }
        }
    }

    public void writeMap(Map<?, ?> map, ByteSinkWriter sink) {
        if (map == null) {
            IntegerSerializer.INSTANCE.encode(null, sink);
        } else {
            IntegerSerializer.INSTANCE.encode(map.size(), sink);
            for (Map.Entry<?, ?> element : map.entrySet()) {
                keyWriter.writeTo(element.getKey(), sink);
                valueWriter.writeTo(element.getValue(), sink);
            }
        }
    }
}
