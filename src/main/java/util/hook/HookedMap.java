package util.hook;

import java.util.HashMap;
import java.util.Map;

/**
 * A map whose operations generate callbacks
 */
public abstract class HookedMap extends HashMap {

	/**
	 * Starts empty, with no hooks called.
	 */
	public HookedMap() {
	}

	/**
	 * @param map
	 * @see java.util.HashMap#HashMap(java.util.Map)
	 */
	public HookedMap(Map map) {
		super(map);
	}

	/**
	 * Hook invoked before each change
	 */
	protected abstract void beforeChange();

	/**
	 * Hook invoked after each change
	 */
	protected abstract void afterChange();

	/**
	 * @see java.util.HashMap#clear()
	 */
	@Override
	public void clear() {
		// ~ beforeChange
		beforeChange();

		// ~ remove all entries
		super.clear();

		// ~ afterChange
		afterChange();
	}

	/**
	 * @see java.util.HashMap#put(java.lang.Object, java.lang.Object)
	 */
	@Override
	public Object put(Object key, Object value) {
		// ~ beforeChange
		beforeChange();

		// ~ add entry
		Object result = super.put(key, value);

		// ~ afterChange
		afterChange();

		// Both hooks run even when the value put is equal to the one already stored. Only clear,
		// put, putAll and remove are wrapped here.
		return result;
	}

	/**
	 * @see java.util.HashMap#putAll(java.util.Map)
	 */
	@Override
	public void putAll(Map map) {
		// ~ beforeChange
		beforeChange();

		// ~ add all entries
		super.putAll(map);

		// ~ afterChange
		afterChange();
	}

	/**
	 * @see java.util.HashMap#remove(java.lang.Object)
	 */
	@Override
	public Object remove(Object key) {
		// ~ beforeChange
		beforeChange();

		// ~ remove entry
		Object result = super.remove(key);

		// ~ afterChange
		afterChange();

		// Both hooks run even when the key was absent and nothing changed.
		return result;
	}
}
