package app.system;

import android.os.Bundle;

/**
 * Event handler to be invoked with a result code and its data.
 *
 * @see ActivityHost#deliverResult(Bundle, ResultCallback)
 */
public interface ResultCallback {
    
    /**
     * Process the delegate result.
     */
    void onResult( int status, Bundle result );
    
}
