/*
 * Dialog dismiss handler that, unless the shared flag is already set, asks the host activity to
 * deliver a result with the stored extras and callback. If the flag is still clear after that, it
 * sets it, sends RESULT_OK with no data to the receiver and finishes the activity. Sharing the
 * flag with a callback such as FinishCallback means only one of them sends a result.
 */
package app.system;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;

import app.holder.BooleanHolder;

class DismissListener implements DialogInterface.OnDismissListener {
    final ActivityHost activity;
    private final BooleanHolder flag;
    private final Bundle extras;
    private final ResultCallback callback;
    private final ResultReceiver receiver;
    
    DismissListener( ActivityHost activity, BooleanHolder flag, 
                     Bundle extras, ResultCallback callback, 
                     ResultReceiver receiver ) {
        this.activity = activity;
        this.flag = flag;
        this.extras = extras;
        this.callback = callback;
        this.receiver = receiver;
    }
    
    @Override
    public void onDismiss( DialogInterface dialog ) {
        if ( !this.flag.enabled ) {
            this.activity.deliverResult( this.extras, this.callback );
            // Checked again because the flag can be set during deliverResult, for example by a
            // FinishCallback that shares it; in that case no second result is sent from here.
            if ( !this.flag.enabled ) {
                this.flag.enabled = true;
                this.receiver.send( Activity.RESULT_OK, null );
                this.activity.finish();
            }
        }
    }
}
