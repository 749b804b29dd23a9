package dnsresolver;

/**
 * Receives replies from a {@link Transport}.
 */
public interface ReplyListener {
	/**
	 * The server array is matched, together with datagram and the reply id, to find the pending
	 * query.
	 */
	public void onReply(byte[] server, byte[] message, int offset, int length, boolean datagram);
}
