/*
 * Marker type for character targets; it adds nothing beyond ResourceSink.
 */
package app.stream.api;

public interface CharSink extends ResourceSink {
}
