/*
 * Empty Mode implementation with no members; Mode.DEFAULT holds an instance.
 */
package app.util;

class DefaultMode implements Mode {
}
