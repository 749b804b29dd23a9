package dnsresolver;

/**
 * Handles incoming DNS queries; will reply using the sink.
 */
public interface QueryHandler {

	/**
	 * @param message  message buffer (binary DNS message)
	 */
	public void handle(byte[] message, int offset, int length, boolean datagram, PacketSink sink);
}
