/*
 * Encodes a map as an entry count followed by each key and its value, and decodes it back chunk by
 * chunk. size2 clears the map and starts reading the count. read then moves through count, key and
 * value states, using the two factories to create each key and value before feeding it chunks.
 */
package serializedmap;

import stream.Encodable;
import util.trackedmap.CancellableMap;
import app.util.Factory;
import values.IntegerValue;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

@SuppressWarnings("serial")
public abstract class SerializedMap extends CancellableMap implements Encodable {

	@Override
	public void writeTo(OutputStream stream) throws IOException {
		IntegerValue.writeValue(size(), stream);
		// Every key and value must implement Encodable, otherwise the casts below throw
		// ClassCastException.
		for (Object e : entrySet()) {
			Map.Entry entry = (Map.Entry) e;
			((Encodable)entry.getKey()).writeTo(stream);
			((Encodable)entry.getValue()).writeTo(stream);
		}
	}

	// the entry count is encoded first, followed by each key and its value

	protected final transient Factory keys, values;
	
	private transient IntegerValue currentValue;
	private transient int cur, state;
	private transient Encodable curKey, curValue;
	
	@Override
	public int size2() {
		// Decoding starts from an empty map, so size2 must come before the first read; it returns
		// the size of the count's first chunk.
		clear();
		state = 0;
		cur = 0;
		currentValue = new IntegerValue();
		return currentValue.size2();
	}
	
	public SerializedMap(Factory keyFactory, Factory valueFactory, Map map) {
		super(map);
		keys = keyFactory;
		values = valueFactory;
	}
	
	public SerializedMap(Factory keyFactory, Factory valueFactory) {
		keys = keyFactory;
		values = valueFactory;
	}
	
	@Override
	public int read(byte[] buf, int off, int len) {
		int val = 0;
		switch (state) {
		case 0:
			// decode the number of entries in this map as prefix
			val = currentValue.read(buf, off, len);
			if (val <= 0) {
				// A count of zero ends decoding at once, since cur is still zero; returning 0
				// tells the caller that no more data follows.
				if (currentValue.isNull() || (cur == currentValue.getInt())) {
					currentValue = null;
					val = 0;
				} else {
					state = 1;
					curKey = (Encodable) keys.create();
					val = curKey.size2();
				}
			}
			break;
		case 1:
			// decode a key
			val = curKey.read(buf, off, len);
			if (val <= 0) {
				curKey.finish();
				state = 2;
				curValue = (Encodable) values.create();
				val = curValue.size2();
			}
			break;
		default:
			// decode a value
			val = curValue.read(buf, off, len);
			if (val <= 0) {
				curValue.finish();
				put(curKey, curValue);
				cur++;
				// With a count of 2, the states run count, key, value, key, value. The second put
				// makes cur equal 2, so 0 is returned.
				if (cur == currentValue.getInt()) {
					currentValue = null;
					curKey = null;
					curValue = null;
					val = 0;
				} else {
					state = 1;
					curKey = (Encodable) keys.create();
					val = curKey.size2();
				}
			}
			break;
		}
		return val;
	}
	
}
