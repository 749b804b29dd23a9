package analytics;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

class UpdateTask extends AsyncTask<Void, Void, Void> {
	
	final UpdateAlarmReceiver receiver;
	private final Context context;
	private final long delay;
	private final long interval;
	private final boolean beNice;
	private final long oldestEvent;
	private final Uri uri;
	private final int backoff;
	
	UpdateTask(UpdateAlarmReceiver receiver, Context context, long delay, long interval, boolean beNice, long oldestEvent, Uri uri, int backoff) {
		this.receiver = receiver;
		this.context = context;
		this.delay = delay;
		this.interval = interval;
		this.beNice = beNice;
		this.oldestEvent = oldestEvent;
		this.uri = uri;
		this.backoff = backoff;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try { // Fail-safe
			// Keep a fallback alarm while the sync runs:
			UpdateAlarmReceiver.scheduleAlarm(
					this.receiver.receiverClass, this.context,
					600000L, 600000L,
					this.delay, this.interval,
					this.beNice,
					this.oldestEvent,
					10000
			);
			switch (AnalyticsProvider.sync(this.context.getContentResolver(), this.uri, this.receiver.endpoint)) {
				case SUCCESS: // this is not the end, reset the alarm to known values:
					UpdateAlarmReceiver.scheduleRepeating(
							this.receiver.receiverClass, this.context,
							this.delay, this.interval,
							this.beNice,
							this.oldestEvent
					);
					break;
				case SUCCESS_AND_DONE: // no more to send, cancel the alarm
					UpdateAlarmReceiver.cancelAlarm(this.receiver.receiverClass, this.context);
					break;
				// A local error retries at an unchanged backoff.
				case LOCAL_ERROR: // try again at the current backoff
					UpdateAlarmReceiver.scheduleAlarm(
							this.receiver.receiverClass, this.context,
							this.backoff, this.backoff,
							this.delay, this.interval,
							this.beNice,
							this.oldestEvent,
							this.backoff
					);
					break;
				// The backoff doubles up to 3 hours, for example 10,000, 20,000, 40,000 and so on
				// up to 10,800,000 ms. The doubled value stays within int range.
				case NETWORK_ERROR: // try again later, with a doubled backoff up to a maximum
					UpdateAlarmReceiver.scheduleAlarm(
							this.receiver.receiverClass, this.context,
							this.backoff, this.backoff,
							this.delay, this.interval,
							this.beNice,
							this.oldestEvent,
							Math.min(this.backoff * 2, 10800000)
					);
					break;
			}
		} catch (Exception ignored) { // fail-safe: at least reschedule again at non-doubled backoff time
			UpdateAlarmReceiver.scheduleAlarm(
					this.receiver.receiverClass, this.context,
					this.backoff, this.backoff,
					this.delay, this.interval,
					this.beNice,
					this.oldestEvent,
					this.backoff
			);
		} finally {
			// This clears the debounce from onReceive on every outcome, so the next alarm is
			// processed.
			UpdateAlarmReceiver.nextRun = null;
		}
		return null;
	}
	
}
