/*
 * Keeps string keys mapped to encoded byte values in memory, loads them on first use and passes
 * the whole map to a subclass after each change. Each public method first calls load() unless it
 * has already run. load hands writeTo(OutputStream) a ChunkedOutputStream built over the map, and
 * saves pass the map itself to writeTo(Encodable). Values are encoded on put and decoded on get
 * through the caller's serializer or decoder.
 */
package app.storage;

import codec.io.Encoder;
import codec.wire.Serializer;
import codec.wire.StreamDecoder;
import app.stream.api.ByteSinkWriter;
import mapclone.MapClone;
import stream.ChunkedOutputStream;
import stream.Encodable;
import stream.StreamLimitException;
import values.BytesValue;
import values.StringValue;

import java.io.OutputStream;

public abstract class AbstractStorage implements Storage {
    private final MapClone entries = new MapClone(StringValue.factory, BytesValue.factory);
    private boolean loaded = false;

    public void putStream(String key, Encodable objStream) {
        if (!loaded) load();

        StringValue _key = new StringValue(key);
        BytesValue _value = (BytesValue)Encoder.encode(objStream, new BytesValue());

        entries.put(_key, _value);

        writeTo(entries);
    }

    public void put(String key, Serializer ser, Object obj) {
        if (!loaded) load();

        StringValue _key = new StringValue(key);
        BytesValue _value = new BytesValue();

        ser.writeTo(obj, (ByteSinkWriter) _value);

        entries.put(_key, _value);

        writeTo(entries);
    }

    /**
     * With commit false the map changes only in memory. The next committing put, putStream or
     * clear writes this entry together with the rest.
     */
    @Override
    public void put(String key, Serializer ser, Object obj, boolean commit) {
        if (!loaded) load();

        StringValue _key = new StringValue(key);
        BytesValue _value = new BytesValue();

        ser.writeTo(obj, (ByteSinkWriter) _value);

        entries.put(_key, _value);

        if (commit) writeTo(entries);
    }

    public Encodable getStream(String key, Encodable str) {
        if (!loaded) load();

        StringValue _key = new StringValue(key);
        BytesValue _value = (BytesValue)entries.get(_key);

        if (_value != null) {
            ChunkedOutputStream cos = new ChunkedOutputStream(str);
            cos.write(_value.bytes());
            cos.close();
            return (Encodable)cos.detach();
        } else {
            return str;
        }
    }

    public Object get(String key, StreamDecoder decoderStream) {
        if (!loaded) load();

        StringValue _key = new StringValue(key);
        BytesValue _value = (BytesValue)entries.get(_key);

        if (_value == null)
            return null;

        decoderStream.reset();

        byte[] data = _value.bytes();

        int read = decoderStream.read(data, 0, data.length);

        // Any count other than the stored length throws.
        if (read != data.length) throw new StreamLimitException();

        return decoderStream.getValue();
    }

    public boolean contains(String key) {
        if (!loaded) load();
        return entries.containsKey(new StringValue(key));
    }

    public void clear() {
        // Marks the store as loaded without reading it, so whatever was stored is replaced by an
        // empty map.
        loaded = true;
        entries.clear();
        writeTo(entries);
    }

    private void load(){
        loaded = true;
        ChunkedOutputStream cos = new ChunkedOutputStream(entries);
        try {
            writeTo(cos);
            cos.close();
        } catch (Throwable e) {
            loaded = false;
            entries.clear();
            if (e instanceof StorageException) throw (StorageException) e;
            if (!(e instanceof StreamLimitException)) {
                e.printStackTrace();
                throw new StorageException();
            } else {
                System.err.println("WARNING: Invalid Storage Data (cleared)");
                clear();
            }
        }
    }

    protected abstract void writeTo(OutputStream sink);
    protected abstract void writeTo(Encodable sink); 
}
