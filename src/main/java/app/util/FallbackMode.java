/*
 * Empty Mode implementation with no members; Mode.FALLBACK holds an instance.
 */
package app.util;

class FallbackMode implements Mode {
}
