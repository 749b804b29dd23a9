/*
 * Marker type that is Closeable and declares nothing further.
 */
package app.io;

import java.io.Closeable;

public interface CloseableResource extends Closeable {
}
