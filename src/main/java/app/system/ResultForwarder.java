/*
 * ResultReceiver that passes each received result code and bundle to its listener's onResult, on
 * the thread of the given handler, and does nothing when it was built with a null listener.
 */
package app.system;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

class ResultForwarder extends ResultReceiver {
    private final ResultListener listener;
    
    ResultForwarder( Handler handler, ResultListener listener ) {
        super( handler );
        this.listener = listener;
    }
    
    @Override
    protected void onReceiveResult( int resultCode, Bundle resultData ) {
        ResultListener listener = this.listener;
        if ( listener != null ) {
            listener.onResult( resultCode, resultData );
        }
    }
}
