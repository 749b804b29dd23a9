/*
 * A set that tells elements apart by reference (==) rather than by equals. The elements are the
 * keys of an IdentityHashMap whose values are all Boolean.TRUE.
 */
package bitset;

import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;

public class IdentitySet extends AbstractSet {
	private final IdentityHashMap map;

	public IdentitySet() {
		map = new IdentityHashMap();
	}

	public IdentitySet(int capacity) {
		map = new IdentityHashMap(capacity);
	}

	@Override
	public boolean add(Object object) {
		boolean result = true;
		// Adding the same reference again leaves the set unchanged and returns false. An equal but
		// distinct object is still added.
		if (map.containsKey(object)) {
			result = false;
		} else {
			map.put(object, Boolean.TRUE);
		}
		return result;
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public Object clone() {
		Iterator iterator = iterator();
		// The copy gets a new map holding the same element references, with capacity twice the
		// current size.
		IdentitySet copy = new IdentitySet(size() * 2);
		while (iterator.hasNext()) {
			copy.map.put(iterator.next(), Boolean.TRUE);
		}
		return copy;
	}

	@Override
	public boolean contains(Object object) {
		return map.containsKey(object);
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public Iterator iterator() {
		return map.keySet().iterator();
	}

	@Override
	public boolean remove(Object object) {
		Object previous = map.remove(object);
		// Every stored value is Boolean.TRUE, so a non-null result means the element was present.
		return (previous != null);
	}

	@Override
	public int size() {
		return map.size();
	}
}
