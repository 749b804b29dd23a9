/*
 * Empty Mode implementation with no members; Constants.CLEAR holds an instance.
 */
package app.util;

class ClearMode implements Mode {
}
