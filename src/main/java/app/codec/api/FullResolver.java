package app.codec.api;

/** Combines {@link StrictResolver} with {@link Resolver}. */
public interface FullResolver extends StrictResolver, Resolver {}
