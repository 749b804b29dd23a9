/*
 * Runs a ForegroundService's work on its own thread: onWorkStart, then doWork with a StopToken
 * bound to this thread, then onWorkStop even if doWork throws. Because the token watches this
 * thread, interrupting it counts as a stop request.
 */
package app.service;

final class WorkerThread extends Thread {
    final ForegroundService service;
    final StopToken control;
    
    public WorkerThread( ForegroundService service ) {
        this.service = service;
        this.control = new StopToken( service, this );
    }
    
    public WorkerThread( ForegroundService service, String threadName ) {
        super( threadName );
        this.service = service;
        this.control = new StopToken( service, this );
    }
    
    @Override
    public void run() {
        ForegroundService service = this.service;
        service.onWorkStart();
        // onWorkStart runs outside the try, so if it throws, neither doWork nor onWorkStop runs.
        try {
            service.doWork( this.control );
        } finally {
            service.onWorkStop();
        }
    }
}
