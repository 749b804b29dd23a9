/*
 * Empty Mode implementation with no members; Constants.RESET holds an instance.
 */
package app.util;

class ResetMode implements Mode {
}
