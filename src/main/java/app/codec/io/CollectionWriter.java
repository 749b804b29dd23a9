/*
 * Encodes a collection as its size, written through IntegerSerializer, followed by each element in
 * iteration order through the element writer. It can write to an OutputStream or a ByteSinkWriter,
 * and both overloads produce the same layout. A null collection writes only a null count and no
 * elements.
 */
package app.codec.io;

import app.stream.api.ByteSinkWriter;
import codec.wire.Serializer;
import codec2.IntegerSerializer;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

/**
 * Length-prefixed {@link Serializer} for {@link Collection}: nullable integer
 * count followed by each element written via the injected element writer.
 */
public class CollectionWriter implements Serializer {
    /**
     * Writes every element; null elements are handed to it unchanged.
     */
    private final Serializer elementWriter;

    public void writeTo(Object collection, ByteSinkWriter sink) { writeCollection((Collection<?>) collection, sink); }

    public void writeTo(Object collection, OutputStream stream) throws IOException { writeCollection((Collection<?>) collection, stream); }

    public CollectionWriter(Serializer elementWriter) {
        this.elementWriter = elementWriter;
    }

    public void writeCollection(Collection<?> collection, OutputStream stream) throws IOException {
        if (collection == null) {
            IntegerSerializer.INSTANCE.encode(null, stream);
        } else {
            IntegerSerializer.INSTANCE.encode(collection.size(), stream);
            // The count comes from size(), so iteration must yield exactly that many elements for
            // a reader to stay aligned.
            for (Object element : collection) { elementWriter.writeTo(element, stream); }
        }
    }

    public void writeCollection(Collection<?> collection, ByteSinkWriter sink) {
        if (collection == null) {
            IntegerSerializer.INSTANCE.encode(null, sink);
        } else {
            IntegerSerializer.INSTANCE.encode(collection.size(), sink);
            for (Object element : collection) { elementWriter.writeTo(element, sink); }
        }
    }
}
