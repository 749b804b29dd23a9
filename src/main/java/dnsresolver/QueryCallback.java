package dnsresolver;

/**
 * Callback interface for handling DNS query execution progress.
 */
public interface QueryCallback {

	/**
	 * Called with a reply message and the time (in milliseconds) until which it is valid.
	 */
	public void onReply(byte[] message, long time);

	/** Sends the query to the servers again. */
	public void resend();
}
