package app.codec.api;

/** Combines {@link StrictResolver} with {@link Ranker}. */
public interface FullResolver extends StrictResolver, Ranker {}
