package system;

import android.os.Bundle;

import app.system.ActivityHost;
import app.system.ResultCallback;

/** A dialog activity whose dismissal without an answer is its {@link #onCancel cancel}. */
public abstract class ResultDialog extends ActivityHost {

    @Override
    protected final void deliverResult(Bundle bundle, ResultCallback callback) {
        // Every delivered result, whatever its bundle, goes to onCancel.
        onCancel(bundle, callback);
    }

    protected abstract void onCancel(Bundle bundle, ResultCallback callback);
}
