package analytics;

/** Told on the main thread once its queued update is written to the provider. */
interface WriteCallback {
	/**
	 * Runs on the main thread, so it must return quickly.
	 */
	void onWritten();
}
