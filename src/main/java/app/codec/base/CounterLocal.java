/*
 * Thread-local slot whose value in each thread starts as Integer zero, supplied through
 * defaultValue, and which keeps its owner.
 */
package app.codec.base;

class CounterLocal extends ThreadLocal {
    final PerThreadBase owner;

    @Override
    protected Object initialValue() {
        return this.defaultValue();
    }

    CounterLocal(PerThreadBase owner) {
        super();
        this.owner = owner;
    }

    protected Integer defaultValue() {
        return 0;
    }
}
