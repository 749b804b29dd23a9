package billing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import timing2.Task;

/** Opens the app's page in the store, so that the user can rate it: the store app, or else its web page. */
public class BillingTask implements Task {
    private final Activity activity;
    private final StoreType store;

    public BillingTask(Activity activity, StoreType store) {
        this.activity = activity;
        this.store = store;
    }

    @Override
    public void run() {
        // The package name is the listing id appended to each prefix.
        String id = activity.getPackageName();
        // If no app handles the store URI, the web page is tried instead; a failure there reaches
        // the caller.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(store.appUri + id)));
        } catch (ActivityNotFoundException x) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(store.webUri + id)));
        }
    }
}
