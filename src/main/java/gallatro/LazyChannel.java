package gallatro;

import firewall.Endpoint;
import net.prinemex.Address;

/**
 * An endpoint that opens its ServerUdpChannel only when activate is called.
 */
public class LazyChannel extends Endpoint {

	private final UdpForwarder forwarder;
	private final Address sourceAddress;
	private final int sourcePort;
	private final int bufferSize;
	private final Byte tag;
	private final int timeoutSeconds;
	private ServerUdpChannel channel;

	public LazyChannel(UdpForwarder forwarder, Address sourceAddress,
			int sourcePort, int bufferSize, Byte tag, int timeoutSeconds) {
		this.forwarder = forwarder;
		this.sourceAddress = sourceAddress;
		this.sourcePort = sourcePort;
		this.bufferSize = bufferSize;
		this.tag = tag;
		this.timeoutSeconds = timeoutSeconds;
		this.channel = null;
	}

	@Override
	public boolean activate() {
		// Repeated activate calls return true without opening a second channel.
		if (this.channel != null) {
			return true;
		}
		try {
			this.channel = new ServerUdpChannel(this.forwarder,
					this.forwarder.stats, this.sourceAddress, this.sourcePort,
					this.bufferSize, this.tag, this.timeoutSeconds);
			this.forwarder.addChannel(this.channel);
			return true;
		} catch (Throwable t) {
			this.channel = null;
			return false;
		}
	}

	@Override
	public void shutdown() {
		// Repeated calls do nothing once the channel has been released.
		if (this.channel != null) {
			this.channel.close();
			this.channel = null;
		}
	}
}
