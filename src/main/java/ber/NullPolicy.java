/*
 * Sets how null iterable items are handled: skipped, written as null, or rejected.
 */
package ber;

public enum NullPolicy {
    DROP, AS_NULL, ERROR
}
