package app.codec.base;

import app.codec.api.Ranker;

/**
 * Base for rankers that keep per-{@link Thread} state in {@link ThreadLocal} slots.
 */
public abstract class PerThreadBase implements Ranker {
    private ThreadLocal slot;
    private ThreadLocal depth;

    public PerThreadBase() {
        slot = new ThreadLocal<>();
        depth = new CounterLocal(this);
    }
}
