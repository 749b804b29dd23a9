/*
 * Empty Mode implementation with no members; Mode.ALTERNATE holds an instance.
 */
package app.util;

class AlternateMode implements Mode {
}
