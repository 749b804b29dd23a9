package util.event;

/**
 * Argument order is old value, new value, then target.
 */
public interface Replacer {
	/**
	 * Replace value <code>v1</code> by <code>v2</code> in <code>target</code> structure
	 * @param v1 the first value in pair
	 * @param v2 the second value in pair
	 * @param target the target structure
	 */
	void replaceValue(Object v1, Object v2, Object target);
}
