package app.system;

import android.content.Intent;

/**
 * Event handler to be invoked with a given {@link Activity Activity}'s
 * {@link Activity#onActivityResult(int, int, Intent) onActivityResult}
 * result parameters.
 */
public interface ActivityResultListener {
    
    /**
     * @return
     *   True if this listener claimed or handled the event.
     */
    boolean onResult( int requestCode, int resultCode, Intent data );
    
}
