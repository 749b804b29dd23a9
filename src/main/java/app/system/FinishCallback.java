/*
 * Result callback that sends the first result it sees to a ResultReceiver, dismisses the dialog
 * held in dialogRef if there is one, and finishes the host activity. The shared flag makes this
 * happen at most once and also stops a DismissListener that shares it from sending its own result.
 */
package app.system;

import android.app.Dialog;
import android.os.Bundle;
import android.os.ResultReceiver;

import app.holder.BooleanHolder;
import app.holder.ObjectHolder;

class FinishCallback implements ResultCallback {
    
    final ActivityHost activity;
    
    private final BooleanHolder flag;
    private final ResultReceiver receiver;
    private final ObjectHolder dialogRef;
    
    FinishCallback(
        ActivityHost activity,
        BooleanHolder flag, 
        ResultReceiver receiver, 
        ObjectHolder dialogRef
    ) {
        this.activity = activity;
        this.flag = flag;
        this.receiver = receiver;
        this.dialogRef = dialogRef;
    }
    
    @Override
    public void onResult( int status, Bundle result ) {
        if ( !this.flag.enabled ) {
            // The flag is set before the dialog is dismissed, so a dismiss listener that shares it
            // finds it set and sends nothing more.
            this.flag.enabled = true;
            this.receiver.send( status, result );
            if ( this.dialogRef.value != null ) {
                ((Dialog)this.dialogRef.value).dismiss();
            }
            this.activity.finish();
        }
    }
}
