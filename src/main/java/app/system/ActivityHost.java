package app.system;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import app.holder.BooleanHolder;
import app.holder.ObjectHolder;

/**
 * An activity that only shows a dialog, started from a service or another activity, and hands
 * the dialog's result back to the {@link ResultListener} that {@link #show started} it.
 */
public abstract class ActivityHost extends Activity {

    private static final String RECEIVER = "app.system.ActivityHost.receiver";

    /** Starts the given host activity; the listener adds its extras to the intent and gets the result. */
    public static void show(Context context, Class host, ResultListener listener) {
        // NEW_TASK is needed because the context may be a service rather than an activity.
        Intent intent = new Intent(context, host).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (listener != null) {
            listener.onIntent(intent);
        }
        // Put after onIntent, so a listener cannot replace the receiver under this key. Results
        // reach the listener on the LooperProvider looper.
        intent.putExtra(RECEIVER, new ResultForwarder(new Handler(LooperProvider.getLooper()), listener));
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // An intent without extras still gets a bundle, so createDialog and deliverResult never
        // see null.
        if (extras == null) {
            extras = new Bundle();
        }
        // This is null if the activity was started other than through show().
        ResultReceiver receiver = getIntent().getParcelableExtra(RECEIVER);
        BooleanHolder flag = new BooleanHolder();
        ObjectHolder dialogRef = new ObjectHolder(null);
        ResultCallback callback = new FinishCallback(this, flag, receiver, dialogRef);
        Dialog dialog = createDialog(extras, callback);
        DismissListener dismissed = new DismissListener(this, flag, extras, callback, receiver);
        // With no dialog, the dismiss handling runs at once, so the receiver is still answered.
        if (dialog == null) {
            dismissed.onDismiss(null);
        } else {
            // Filled before show(), so the finish callback can reach the dialog once it is up.
            dialogRef.value = dialog;
            dialog.setOnDismissListener(dismissed);
            dialog.show();
        }
    }

    /** Makes the dialog to show, or null if there is none; the callback takes its result. */
    protected abstract Dialog createDialog(Bundle bundle, ResultCallback callback);

    /** Gives the result of a dialog that was dismissed before it gave one. */
    protected abstract void deliverResult(Bundle bundle, ResultCallback callback);
}
