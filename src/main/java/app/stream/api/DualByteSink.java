/*
 * Joins ByteSink and ByteSinkWriter so that one object can serve as either.
 */
package app.stream.api;

public interface DualByteSink extends ByteSink, ByteSinkWriter {
}
