/*
 * Empty Mode implementation with no members; Constants.NOOP holds an instance.
 */
package app.util;

class NoopMode implements Mode {
}
