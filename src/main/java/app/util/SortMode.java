/*
 * Empty Mode implementation with no members; Constants.SORT holds an instance.
 */
package app.util;

class SortMode implements Mode {
}
