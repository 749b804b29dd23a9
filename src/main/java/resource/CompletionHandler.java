/*
 * Callback a cache load uses to report one entry's outcome, or that the load was abandoned.
 */
package resource;

public interface CompletionHandler {
    void complete(CacheEntry entry, boolean loaded, Object value);

    void cancel();
}
