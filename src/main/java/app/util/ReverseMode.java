/*
 * Empty Mode implementation with no members; Constants.REVERSE holds an instance.
 */
package app.util;

class ReverseMode implements Mode {
}
