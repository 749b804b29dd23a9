/*
 * Ordering implementation for StringValue with no members of its own.
 */
package values;

import sorting.Ordering;

@SuppressWarnings("serial")
class StringValueComparator implements Ordering {

}
