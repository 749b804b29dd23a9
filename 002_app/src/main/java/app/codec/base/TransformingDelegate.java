package app.codec.base;

import app.codec.api.Ranker;

public abstract class TransformingDelegate implements Ranker {
    private final Ranker delegate;

    public TransformingDelegate(Ranker delegate) {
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
