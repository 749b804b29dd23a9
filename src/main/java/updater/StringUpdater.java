package updater;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.StringConsumer;

/** Opens each URL it is given (a web page, a share link or a mailto:) in the app that handles it. */
public class StringUpdater implements StringConsumer {
    private final Context context;

    public StringUpdater(Context context) {
        this.context = context;
    }

    @Override
    public void accept(String url) {
        try {
            // NEW_TASK lets this start an activity from a context that is not an activity.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException x) {
            // no app here opens it
        }
    }
}
