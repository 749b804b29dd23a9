/*
 * Stop signal for a service's worker thread, set directly by the service when it shuts down or
 * taken from the thread's interrupt flag the first time isStopRequested sees it. Once true it
 * stays true.
 */
package app.service;

/**
 * Received by calls to a {@link ForegroundService#doWork(StopToken) doWork}
 * method.
 */
public final class StopToken {
    final ForegroundService service;
    private final Thread thread;
    
    /**
     * Volatile so that a write made by the thread running shutdown is seen by the worker thread.
     */
    volatile boolean stopRequested;
    
    StopToken( ForegroundService service, Thread thread ) {
        this.service = service;
        this.thread = thread;
        this.stopRequested = false;
    }
    
    public boolean isStopRequested() {
        if ( !this.stopRequested ) {
            if ( this.thread.isInterrupted() ) {
                this.stopRequested = true;
            }
        }
        return this.stopRequested;
    }
}
