package alerts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/** Tells the user how the VPN connection goes, and keeps the user name it connects with. */
public class Notifier {

  static final String CHANNEL = "vpn";
  /**
   * Indexed by the icon argument of post. 0 gives the online icon and 1 the offline one; a
   * negative value gives the error icon instead.
   */
  private static final int[] ICONS = { android.R.drawable.presence_online, android.R.drawable.presence_offline };

  /** The user name chosen in the client, or null for the default. */
  public static volatile String userName;

  public static String getUserName() {
    return userName;
  }

  public static void post(Context context, String text) {
    post(context, text, -1);
  }

  /** @param icon 0 for an established connection, 1 for a closed one */
  public static void post(Context context, String text, int icon) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // The id is always 2, so each post replaces the previous notification instead of adding
    // another.
    manager.notify(2, build(context, text, icon >= 0 ? ICONS[icon] : android.R.drawable.stat_notify_error));
  }

  public static Notification build(Context context, String text, int icon) {
    Notification.Builder builder;
    // Channels exist only from API 26. The channel is created on every build, under the same id
    // each time.
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      manager.createNotificationChannel(new NotificationChannel(CHANNEL, "SecureTether VPN", NotificationManager.IMPORTANCE_LOW));
      builder = new Notification.Builder(context, CHANNEL);
    } else {
      builder = new Notification.Builder(context);
    }
    return builder.setSmallIcon(icon).setContentTitle("SecureTether").setContentText(text).build();
  }
}
