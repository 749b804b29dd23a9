/*
 * Runs one delegated SSLEngine task on an executor, then decrements the shared pending count; the
 * task that brings it to zero signals the owner's task handler.
 */
package net.ralmero;

import java.util.concurrent.atomic.AtomicInteger;

class DelegatedTask implements Runnable {

    final SslConnection owner;
    private final Runnable task;
    private final AtomicInteger pendingCount;

    DelegatedTask(SslConnection owner, Runnable task, AtomicInteger count) {
        this.owner = owner;
        this.task = task;
        this.pendingCount = count;
    }

    @Override
    public void run() {
        task.run();
        if (pendingCount.decrementAndGet() == 0) owner.taskHandler.onTasksDone();
    }

}
