/*
 * Turns activity lifecycle callbacks into tracker session calls. It uses
 * AnalyticsTracker.foreground so that repeated onResume, or repeated onStop and onBackground,
 * cause only one resume or pause per transition.
 */
package analytics;

import app.system.LifecycleListener;

class TrackerListener implements LifecycleListener {
	
	final AnalyticsTracker tracker;
	
	TrackerListener(AnalyticsTracker tracker) {
		this.tracker = tracker;
	}
	
	@Override
	public void onCreate() {
	}

	@Override
	public void onStart() {
	}
	
	@Override
	public void onResume() {
		// Null, meaning unknown, also counts as a change, so the first onResume always resumes.
		if (!Boolean.TRUE.equals(AnalyticsTracker.foreground)) {
			AnalyticsTracker.foreground = true;
			this.tracker.resumeSession();
		}
	}
	
	@Override
	public void onPause() {
	}
	
	@Override
	public void onStop() {
		this.onBackground();
	}
	
	@Override
	public void onBackground() {
		if (!Boolean.FALSE.equals(AnalyticsTracker.foreground)) {
			AnalyticsTracker.foreground = false;
			this.tracker.pauseSession();
		}
	}
	
	@Override
	public void onDestroy() {
		// Destroy stops the session whatever the flag holds.
		AnalyticsTracker.foreground = false;
		this.tracker.stopSession();
	}
	
	@Override
	public void onRestart() {
	}
	
}
