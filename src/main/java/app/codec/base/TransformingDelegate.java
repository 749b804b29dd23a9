/*
 * Resolver that passes values through the abstract transform and then forwards measure and score
 * to a wrapped Resolver. For score, only the first argument is transformed; fc and matches pass
 * through unchanged.
 */
package app.codec.base;

import app.codec.api.Resolver;

public abstract class TransformingDelegate implements Resolver {
    private final Resolver delegate;

    public TransformingDelegate(Resolver delegate) {
        this.delegate = delegate;
    }

    public final int measure(Object value) {
        return delegate.measure(transform(value));
    }

    public final int score(Object indstr, Object fc, int matches) {
        return delegate.score(transform(indstr), fc, matches);
    }

    public abstract Object transform(Object value);
}
