package dnsresolver;

/**
 * Sends queries to DNS servers.
 */
public interface Sender {

	/**
	 * Times in this interface are absolute milliseconds, on the same scale as
	 * System.currentTimeMillis.
	 */
	public void send(int opcode, boolean recursionDesired, Question[] questions, QueryCallback callback);

	/** Reports a reply that stays valid until {@code time} (in milliseconds). */
	public void sendCached(int opcode, boolean recursionDesired, Question[] questions, byte[] message, int offset, int length, long time);
}
