/*
 * Empty Mode implementation with no members; Constants.SHUFFLE holds an instance.
 */
package app.util;

class ShuffleMode implements Mode {
}
