package app.system;

import android.content.Context;
import android.os.PowerManager;

import androidutil.AndroidUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reference counted wrapper for a {@link PowerManager.WakeLock WakeLock}
 * instance.
 */
public class WakeLockHolder {
    
    private final int flags;
    private final String tag;
    private final Context context;
    /**
     * Counts open acquires; the platform lock is taken on the step from 0 to 1 and released on the
     * step from 1 to 0.
     */
    private final AtomicInteger count;
    private PowerManager.WakeLock wakeLock;
    
    
    /**
     * Initialises this wakelock holder; the wakelock is created
     * on first use with the specified Context, flags and tag.
     */
    public WakeLockHolder( Context context, int flags, String tag ) {
        this.context = context;
        this.flags = flags;
        this.tag = tag;
        this.count = new AtomicInteger( 0 );
        this.wakeLock = null;
    }
    
    /**
     * Increments this wakelock holder's reference count
     */
    public void acquire() {
        // Only the first acquire reaches the platform lock; later ones just count.
        if ( this.count.getAndIncrement() == 0 ) {
            PowerManager.WakeLock wakeLock = this.wakeLock;
            if ( wakeLock == null )
                wakeLock = this.wakeLock = AndroidUtils.newWakeLock( context, flags, tag );
            wakeLock.acquire();
        }
    }
    
    /**
     * Decrements this wakelock holder's reference count.
     */
    public void release(  ) {
        // Every release must pair with an earlier acquire. An extra release drives the count below
        // zero, and later acquires no longer start from 0.
        if ( this.count.decrementAndGet() == 0 ) {
            PowerManager.WakeLock wakeLock = this.wakeLock;
            if ( wakeLock == null )
                wakeLock = this.wakeLock = AndroidUtils.newWakeLock( context, flags, tag );
            wakeLock.release();
        }
    }
    
}
