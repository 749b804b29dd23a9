/*
 * Adapts the Dispatcher to the TaskScheduler interface by wrapping each Runnable in a
 * RunnableTask, which the dispatcher runs after the given delay.
 */
package app.vpn;

import app.sync.TaskScheduler;
import net.pelvito.Dispatcher;

class ExecutorAdapter implements TaskScheduler {
    final TunnelService service;
    private final Dispatcher dispatcher;

    ExecutorAdapter(TunnelService service, Dispatcher dispatcher) {
        this.service = service;
        this.dispatcher = dispatcher;
    }

    public void schedule(Runnable runnable, int delay) {
        this.dispatcher.schedule(new RunnableTask(this, runnable), delay);
    }
}
