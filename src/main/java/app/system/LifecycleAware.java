/*
 * Lets callers register a LifecycleListener with an object that reports its lifecycle events, as
 * LifecycleActivity does.
 */
package app.system;

public interface LifecycleAware {

    void addLifecycleListener( LifecycleListener listener );
}
