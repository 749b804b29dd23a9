package app.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import app.system.NotificationUtils;

/**
 * Service that puts itself in the "foreground" state, displaying a
 * {@link #createNotification() notification}, when started using the
 * {@link #start(Context, Class) start} method. The {@link #doWork(StopToken)}
 * method runs on a separate worker thread.
 */
public abstract class ForegroundService extends Service {
    
    /**
     * Starts this service in the foreground state.
     */
    public static void start( Context context, Class service ) {
        Intent intent = new Intent( context, service );
        intent.setAction( START_ACTION );
        // From API 26 the start must go through startForegroundService, and the service must then
        // call startForeground.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService( intent );
        } else {
            context.startService( intent );
        }
    }
    
    /**
     * Requests this service to stop.
     */
    public static void stop( Context context, Class service ) {
        Intent intent = new Intent( context, service );
        intent.setAction( STOP_ACTION );
        // Stop also arrives through startForegroundService, which is why onStartCommand calls
        // startForeground even for a stop intent.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService( intent );
        } else {
            context.startService( intent );
        }
    }
    
    private static final String START_ACTION = "jma.android.services.ForegroundService.START";
    
    private static final String STOP_ACTION = "jma.android.services.ForegroundService.STOP";
    
    
    private final Object lock = new Object();
    private final int notificationId;
    private Notification notification;
    private String threadName;
    private WorkerThread worker;
    
    public ForegroundService( int notificationId ) {
        this( (String)null, notificationId );
    }
    
    public ForegroundService( String threadName, int notificationId ) {
        this.notificationId = notificationId;
        this.threadName = threadName;
        this.worker = null;
        this.notification = null;
    }
    
    /**
     * Call this to signal this service to stop.
     */
    public void requestStop() {
        shutdown();
    }
    
    @Override
    public IBinder onBind( Intent arg0 ) {
        return null;
    }
    
    /**
     * Called for intents whose action is neither the
     * {@link #START_ACTION start} nor the {@link #STOP_ACTION stop} action.
     */
    protected void onCommand( Intent intent ) {
        // Do nothing by default.
    }
    
    private void startForegroundNotification() {
        // The notification is built once and reused for every start command.
        if ( this.notification == null ) {
            this.notification = createNotification();
            // Keeps the user from dismissing the notification while the service runs.
            this.notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        }
        startForeground( this.notificationId, this.notification );
    }
    
    private void startWorker() {
        // The lock guards worker: at most one worker exists, and repeated start intents leave the
        // running one alone.
        synchronized ( this.lock ) {
            if ( this.worker == null ) {
                this.worker = this.threadName == null ? new WorkerThread( this ) : new WorkerThread( this, this.threadName );
                this.worker.setDaemon( true );
                this.worker.start();
            }
        }
    }
    
    private void shutdown() {
        synchronized ( this.lock ) {
            if ( this.worker != null ) {
                // The flag is seen by doWork between units of work; the interrupt wakes a worker
                // blocked in sleep or wait.
                this.worker.control.stopRequested = true;
                this.worker.interrupt();
                // Clearing the field lets a later start create a fresh worker, and lets a second
                // shutdown skip the thread.
                this.worker = null;
            }
        }
        // Runs on every stop and again from onDestroy, so these calls must tolerate being
        // repeated.
        stopForeground( true );
        NotificationUtils.cancel( this, this.notificationId );
        stopSelf();
    }
    
    @Override
    public void onCreate() {
        // Do nothing by default.
    }
    
    @Override
    public final int onStartCommand( Intent intent, int flags, int startId ) {
        startForegroundNotification();
        // A null intent means the system restarted the sticky service, which is treated as a
        // start.
        if ( intent == null || START_ACTION.equals( intent.getAction() ) ) {
            startWorker();
            return START_STICKY;
        } else {
            if ( STOP_ACTION.equals( intent.getAction() ) ) {
                shutdown();
                return START_NOT_STICKY;
            } else {
                onCommand( intent );
                // Other commands keep the service sticky only while a worker is running.
                return this.worker != null ? START_STICKY : START_NOT_STICKY;
            }
        }
    }
    
    @Override
    public void onDestroy() {
        shutdown();
    }
    
    /**
     * Actual work performed by this service, running on its own worker thread.
     * Implementations should periodically check <code>stopControl.{@link StopToken#isStopRequested()}</code>
     * in between units of work and ideally terminate execution if that is <code>true</code>.
     */
    protected abstract void doWork( StopToken stopControl );
    
    /**
     * @return
     *   The {@link Notification} that this process displays when running
     *   in the foreground state.
     */
    protected abstract Notification createNotification();
    
    /**
     * Called on this service's worker thread before
     * {@link #doWork(StopToken)}.
     * @see #onWorkStop()
     */
    protected abstract void onWorkStart();
    
    /**
     * Called on this service's worker thread after
     * {@link #doWork(StopToken)} returns or throws.
     * @see #onWorkStart()
     */
    protected abstract void onWorkStop();

}
