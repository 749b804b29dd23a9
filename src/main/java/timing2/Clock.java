/*
 * Supplies the current time as a long value.
 */
package timing2;

public interface Clock {
	long now();
}
