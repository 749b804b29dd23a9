/*
 * Marker subtype of Resolver that adds no methods of its own.
 */
package app.codec.api;

public interface StrictResolver extends Resolver {}
