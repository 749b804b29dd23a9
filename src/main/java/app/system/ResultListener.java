package app.system;

import android.content.Intent;
import android.os.Bundle;

/**
 * Event handler to be invoked with an {@link Intent} or with
 * result parameters received by a {@link ResultForwarder}.
 */
public interface ResultListener {
    
    /**
     * Called with an {@link Intent}.
     */
    void onIntent( Intent execute );
    
    /**
     * Called with a result code and its data.
     *
     * @see ResultReceiver
     */
    void onResult( int status, Bundle result );
    
}
