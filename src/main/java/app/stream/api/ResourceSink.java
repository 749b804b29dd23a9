/*
 * Marker for closeable output targets; it declares no methods of its own.
 */
package app.stream.api;

import app.io.CloseableResource;

public interface ResourceSink extends CloseableResource {
}
