/*
 * Interface for producers of an Object through a no-argument create method.
 */
package app.util;

public interface Factory {
    Object create();
}
