package app.executor;

import androidutil.AndroidUtils;
import app.pool.TaskQueueWorker;

/**
 * {@link TaskQueueWorker TaskQueueWorker} that runs its tasks
 * on the main UI thread.
 */
public class PoolExecutor extends TaskQueueWorker {
    public PoolExecutor(int minWorkerCount, boolean keepAlive) {
        super( minWorkerCount, keepAlive );
    }

    /**
     * Every command is passed to the main thread through AndroidUtils instead of running here.
     */
    @Override
    public void execute( Runnable command ) {
        AndroidUtils.runOnMainThread(command);
    }
}
