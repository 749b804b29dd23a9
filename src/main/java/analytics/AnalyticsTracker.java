/*
 * Records a session's lifecycle and app payloads as events, queued on a BulkWriter that writes
 * them to the provider under the given authority. The constructor queues a NewSession and starts
 * the writer, and when the context is a LifecycleActivity it registers a TrackerListener that
 * calls pauseSession, resumeSession and stopSession as the app moves between foreground and
 * background or is destroyed. Each event carries the sessionCounter's elapsed seconds, and the
 * static foreground flag lets UpdateAlarmReceiver hold uploads while the app is visible.
 */
package analytics;

import android.content.Context;

import androidutil.AndroidUtils;
import app.system.LifecycleActivity;
import app.time.Clocks;
import app.timing.ClockTimer;
import app.timing.ElapsedTimer;
import net.renvatec.Payload;
import net.renvatec.PayloadVisitor;
import net.renvatec.session.NewSession;
import net.renvatec.session.PauseSession;
import net.renvatec.session.ResumeSession;
import net.renvatec.session.SessionEnd;

public class AnalyticsTracker implements PayloadVisitor {

	private final ElapsedTimer sessionCounter;
	private final BulkWriter updateQueue;
	
	/**
	 * Set only by TrackerListener; while null, isForeground reports false.
	 */
	static Boolean foreground = null; // unknown
	
	public AnalyticsTracker(Context context, String authority) {
		this.updateQueue = new BulkWriter(context.getContentResolver(), authority);
		this.sessionCounter = new ClockTimer(Clocks.SYSTEM);
		final int appVersion = Math.max(AndroidUtils.getVersionCode(context), 0) & 0x00003fff; // 14 bits only
		// The first event carries 0 seconds and the trigger flag, so storing it can schedule an
		// upload.
		this.updateQueue.enqueue(0, true, new NewSession(appVersion));
		this.updateQueue.start();
		if (context instanceof LifecycleActivity) {
			final LifecycleActivity activity = (LifecycleActivity) context;
			activity.addLifecycleListener(new TrackerListener(this));
		}
	}
	
	public void pauseSession() {
		if (this.sessionCounter.getNestCount() == 0) {
			this.sessionCounter.start();
		}
		this.updateQueue.enqueue(this.sessionCounter.getElapsedSeconds(), false, new PauseSession());
	}
	
	public void resumeSession() {
		this.sessionCounter.stop();
		this.updateQueue.enqueue(this.sessionCounter.getElapsedSeconds(), false, new ResumeSession(System.currentTimeMillis()));
	}
	
	public void stopSession() {
		this.updateQueue.enqueue(this.sessionCounter.getElapsedSeconds(), false, new SessionEnd());
		// Drains the queue right after the end event has been queued.
		this.updateQueue.drain();
	}
	
	@Override
	public void visit(Payload payload) {
		// Payloads are flagged as triggers, unlike the pause, resume and end events.
		this.updateQueue.enqueue(this.sessionCounter.getElapsedSeconds(), true, payload);
	}
	
	static boolean isForeground() {
		return foreground != null && foreground;
	}
	
}
