/*
 * Unchecked exception with only the default constructor, so its message is null.
 */
package app.util;

public class UtilException extends RuntimeException {
}
