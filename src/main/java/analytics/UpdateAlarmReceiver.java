/*
 * Receives the repeating upload alarm and decides whether to sync now or reschedule. The alarm's
 * settings travel as intent extras written by scheduleAlarm: the normal delay and interval, the
 * current backoff, the beNice flag, the oldest event time, and isOriginal, which marks an alarm
 * running at the normal values. onReceive throttles through the static nextRun and defers while
 * the app is in the foreground, while a mobile or Wi-Fi network is not connected, or while a
 * beNice upload would run on a metered network or without charging and the events are at most 12
 * hours old. Otherwise it starts an UpdateTask that syncs and reschedules.
 */
package analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;

import androidutil.AndroidUtils;
import app.system.BatteryInfo;

public abstract class UpdateAlarmReceiver extends BroadcastReceiver {
	
	private final static Object LOCK = new Object();
	
	/**
	 * Elapsed-realtime millis before which alarms are ignored; set while a run is under way and
	 * cleared when deferring and by UpdateTask when it finishes.
	 */
	static Long nextRun = null;
	
	final Class receiverClass;
	final String endpoint;
	private final String authority;
	
	protected UpdateAlarmReceiver(String authority, String endpoint) {
		this.authority = authority;
		this.endpoint = endpoint;
		// The runtime subclass, so scheduled intents target the concrete receiver.
		this.receiverClass = this.getClass();
	}
	
	@Override // Called when a scheduled alarm event is received
	public void onReceive(Context context, Intent intent) {
		synchronized (LOCK) {
			if (nextRun != null && SystemClock.elapsedRealtime() < nextRun) {
				return;
			}
			// Claims a 10-minute window, so a second broadcast during a sync returns at once.
			nextRun = SystemClock.elapsedRealtime() + 600000L;
		}
		if (AnalyticsTracker.isForeground()) {
			// Reverts to the normal delay and interval unless the alarm already runs at them.
			UpdateAlarmReceiver.scheduleFromIntent(this.receiverClass, context, intent);
			nextRun = null;
			return;
		}
		final NetworkInfo networkInfo = AndroidUtils.getNetworkInfo(context);
		// Null network info does not defer; a known but disconnected network retries after 30 s,
		// keeping the normal values so the alarm is marked not original.
		if (networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE || networkInfo.getType() == ConnectivityManager.TYPE_WIFI) && !networkInfo.isConnected()) {
			UpdateAlarmReceiver.scheduleWithDelays(this.receiverClass, context, 30000L, 30000L, intent);
			nextRun = null;
			return;
		}
		// Check for network and battery level
		final BatteryInfo info = AndroidUtils.getBatteryStatus(context);
		final long now = System.currentTimeMillis();
		final boolean longRunningUpdate = intent.getBooleanExtra("beNice", false);
		final long oldestEvent = intent.getLongExtra("oldestEvent", now);
		// For example, a beNice alarm whose oldest event is 5 hours old, on a phone that is not
		// charging, is deferred; once the event is over 12 hours old the upload goes ahead.
		// Math.abs also covers an oldest time in the future.
		if (longRunningUpdate && Math.abs(now - oldestEvent) <= 43200000L && (AndroidUtils.isMetered(networkInfo) || AndroidUtils.isNotCharging(info))) {
			// Skip update, wait for foreground-reset, _or_ reach eventsTooOld
			UpdateAlarmReceiver.scheduleFromIntent(this.receiverClass, context, intent);
			nextRun = null;
			return;
		}
		final Uri uri = AnalyticsProvider.updatesUri(this.authority);
		final long delay = intent.getLongExtra("delay", longRunningUpdate ? 900000L : 10000L);
		final long interval = intent.getLongExtra("interval", longRunningUpdate ? 1800000L : 10000L);
		// Without an extra, the backoff starts at 3 hours.
		final int curBackoff = intent.getIntExtra("curBackoff", 10800000);
		final UpdateTask task = new UpdateTask(this, context, delay, interval, longRunningUpdate, oldestEvent, uri, curBackoff);
		task.execute();
	}
	
	public static void scheduleFromIntent(Class receiver, Context context, Intent intent) {
		// An original alarm is already repeating at the normal values, so nothing changes.
		if (intent.getBooleanExtra("isOriginal", false)) {
			return;
		}
		final boolean longRunningUpdate = intent.getBooleanExtra("beNice", false);
		final long delay = intent.getLongExtra("delay", longRunningUpdate ? 900000L : 10000L);
		final long interval = intent.getLongExtra("interval", longRunningUpdate ? 1800000L : 10000L);
		scheduleAlarm(
				receiver, context,
				delay, interval,
				delay,
				interval,
				longRunningUpdate,
				intent.getLongExtra("oldestEvent", System.currentTimeMillis()),
				intent.getIntExtra("curBackoff", 10800000)
		);
	}

	public static void scheduleWithDelays(Class receiver, Context context, long curDelay, long curInterval, Intent intent) {
		final boolean longRunningUpdate = intent.getBooleanExtra("beNice", false);
		scheduleAlarm(
				receiver, context,
				curDelay, curInterval,
				intent.getLongExtra("delay", longRunningUpdate ? 900000L : 10000L),
				intent.getLongExtra("interval", longRunningUpdate ? 1800000L : 10000L),
				longRunningUpdate,
				intent.getLongExtra("oldestEvent", System.currentTimeMillis()),
				intent.getIntExtra("curBackoff", 10800000)
		);
	}

	public static void scheduleRepeating(Class receiver, Context context, long delay, long interval, boolean longRunningUpdate, long oldestEvent) {
		// A fresh schedule resets the backoff to 10000 ms.
		scheduleAlarm(receiver, context, delay, interval, delay, interval, longRunningUpdate, oldestEvent, 10000);
	}

	public static void scheduleAlarm(Class receiver, Context context, long curDelay, long curInterval, long delay, long interval, boolean longRunningUpdate, long oldestEvent, int curBackoff) {
		final Context appContext = context.getApplicationContext();
		final AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		final Intent intent = new Intent(appContext, receiver);
		
		// True when the current timing equals the normal one: scheduleRepeating always gives true,
		// while a 30000 ms retry against a normal 10000 ms gives false.
		intent.putExtra("isOriginal", curDelay == delay && curInterval == interval);
		intent.putExtra("delay", delay);
		intent.putExtra("interval", interval);
		intent.putExtra("curBackoff", curBackoff);
		intent.putExtra("beNice", longRunningUpdate);
		intent.putExtra("oldestEvent", oldestEvent);
		// The same request code and an intent for the same receiver class give a matching
		// PendingIntent, so each schedule replaces the previous alarm and updates its extras.
		final PendingIntent alarmIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// ELAPSED_REALTIME does not wake the device; the alarm is delivered once it is awake.
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + curDelay, curInterval, alarmIntent);
	}
	
	static void cancelAlarm(Class receiver, Context context) {
		final Context appContext = context.getApplicationContext();
		final AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		final Intent intent = new Intent(appContext, receiver);
		// Extras do not count when intents are matched, so this finds the alarm set by
		// scheduleAlarm.
		final PendingIntent alarmIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(alarmIntent);
	}
	
}
