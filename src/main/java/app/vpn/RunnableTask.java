/*
 * Dispatcher task that runs a single Runnable; handleError returns false for every exception.
 */
package app.vpn;

import net.pelvito.TimedTask;

class RunnableTask extends TimedTask {
    final ExecutorAdapter adapter;
    private final Runnable runnable;

    RunnableTask(ExecutorAdapter adapter, Runnable runnable) {
        this.adapter = adapter;
        this.runnable = runnable;
    }

    protected boolean handleError(Exception ex) {
        return false;
    }

    protected void execute() {
        this.runnable.run();
    }
}
