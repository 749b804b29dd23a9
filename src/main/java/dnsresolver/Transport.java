package dnsresolver;

/**
 * Communication layer to DNS servers.
 */
public interface Transport {
	public void register(ReplyListener listener);
	/**
	 * server is one of the arrays given to Resolver. The message is sent from offset for length
	 * bytes.
	 */
	public void send(byte[] server, byte[] message, int offset, int length, boolean datagram);
}
