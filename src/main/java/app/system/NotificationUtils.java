package app.system;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Makes, shows and cancels the app's status bar notifications, on channels from Android 8 on. */
public final class NotificationUtils {
    private NotificationUtils() {
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static ChannelInfo createChannel(Context context, String id, String name) {
        // Channels exist from API 26 on. Before that, the id and name only live in the returned
        // ChannelInfo. Creating an existing id again does not add a second channel.
        if (Build.VERSION.SDK_INT >= 26) {
            // IMPORTANCE_LOW: the notification shows without sound.
            manager(context).createNotificationChannel(new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW));
        }
        return new ChannelInfo(id, name);
    }

    /** An intent that brings the given activity to the front. */
    public static Intent createIntent(Context context, Class activity) {
        // SINGLE_TOP reuses the activity when it is already on top instead of stacking a copy.
        // NEW_TASK lets a non-activity context start it.
        return new Intent(context, activity).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    public static Notification buildNotification(Context context, ChannelInfo channel, int icon, String title, String text, Intent intent) {
        // channel.id is only read from API 26 on.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, channel.id) : new Notification.Builder(context);
        return builder.setSmallIcon(icon).setContentTitle(title).setContentText(text)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)).build();
    }

    public static Notification buildNotification(Context context, ChannelInfo channel, int icon, String title, String text, long when, Class activity) {
        Notification notification = buildNotification(context, channel, icon, title, text, createIntent(context, activity));
        // The time shown on the notification, in milliseconds since the epoch.
        notification.when = when;
        return notification;
    }

    public static void notify(Context context, int id, Notification notification) {
        manager(context).notify(id, notification);
    }

    public static void cancel(Context context, int id) {
        manager(context).cancel(id);
    }
}
