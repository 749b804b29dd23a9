/*
 * Ordering implementation for IntegerValue with no members of its own.
 */
package values;

import sorting.Ordering;

@SuppressWarnings("serial")
class IntegerValueComparator implements Ordering {

}
