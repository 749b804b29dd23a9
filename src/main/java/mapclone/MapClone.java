/*
 * Concrete SerializedMap whose finish does nothing. Its provide and copy both build a new instance
 * from the same key and value factories, seeded with this map's current entries.
 */
package mapclone;

import serializedmap.SerializedMap;
import app.util.Factory;

import java.util.Map;

@SuppressWarnings("serial") public final class MapClone extends SerializedMap {

	// returns an independent copy of this map
	@Override
	public Object provide() { return copy(); }

	public MapClone(Factory keyFactory, Factory valueFactory, Map map) {
		super(keyFactory, valueFactory, map);
	}
	public MapClone(Factory keyFactory, Factory valueFactory) {
		super(keyFactory, valueFactory);
	}
	@Override
	public void finish() { }
	public MapClone copy() { return new MapClone(keys, values, this); }
		
}
