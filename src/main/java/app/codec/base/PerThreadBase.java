package app.codec.base;

import app.codec.api.Resolver;

/**
 * Base for rankers that keep per-{@link Thread} state in {@link ThreadLocal} slots.
 */
public abstract class PerThreadBase implements Resolver {
    /**
     * Each thread sees its own slot and depth values.
     */
    private ThreadLocal slot;
    private ThreadLocal depth;

    public PerThreadBase() {
        slot = new ThreadLocal<>();
        depth = new CounterLocal(this);
    }
}
