/*
 * Returns the main thread's Looper, or if there is none, the Looper of a single FallbackThread
 * that is created once and shared by every later call. Creation checks again inside the lock, so
 * concurrent first calls create only one thread; only the call that creates it decides its name
 * and exception handler.
 */
package app.system;

import android.os.Looper;

/**
 * Provides a {@link Looper} instance: the main thread's Looper if
 * there is one, otherwise the Looper of a lazily created fallback
 * thread.
 */
public class LooperProvider {
    
    public static Looper getLooper() {
        return getLooper( null, null );
    }
    
    public static Looper getLooper( String threadName, UncaughtHandler exceptionHandler ) {
        Looper looper = Looper.getMainLooper();
        if ( looper == null ) {
            // Once the fallback thread exists, this path returns its Looper without taking the
            // lock.
            if ( fallbackThread != null ) {
                looper = fallbackThread.getLooper();
            } else {
                synchronized ( lock ) {
                    if ( fallbackThread != null ) {
                        return fallbackThread.getLooper();
                    }
                    fallbackThread = threadName == null ? 
                        new FallbackThread( exceptionHandler ) : 
                        new FallbackThread( threadName, exceptionHandler );
                }
                looper = fallbackThread.getLooper();
            }
        }
        return looper;
    }
    
    private static FallbackThread fallbackThread = null;
    private static final Object lock = new Object();
    
}
