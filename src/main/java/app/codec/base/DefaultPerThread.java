package app.codec.base;

import app.codec.api.FullResolver;

/**
 * Per-thread state holder that is also a {@link FullResolver}.
 */
public abstract class DefaultPerThread extends PerThreadBase implements FullResolver {}
