/*
 * Builds a port rule's endpoints for one local IPv4 address: a PortForwardListener for TCP, and a
 * LazyChannel on the context's UDP forwarder for UDP.
 */
package firewall;

import net.prinemex.Address;
import portforward.PortForwardListener;
import gallatro.LazyChannel;

public class TcpChannelFactory
		implements ChannelFactory {
	private final int ipValue;
	private final Address ipAddress;
	private final int bufferSize;
	private final NetworkContext context;

	public TcpChannelFactory(NetworkContext context, int ip, int bufferSize) {
		this.context = context;
		this.ipValue = ip;
		this.bufferSize = bufferSize;
		// TCP listeners get the int form of the address and UDP channels the Address form; both
		// are fixed here.
		this.ipAddress = new Address(ip);
	}

	@Override
	public Endpoint createTcpEndpoint(int startPort, int endPort) {
		return new PortForwardListener(context, startPort, endPort, ipValue, bufferSize);
	}

	@Override
	public Endpoint createUdpEndpoint(int startPort, int endPort) {
		// LazyChannel takes endPort before startPort, the reverse of the TCP call's order.
		return new LazyChannel(context.getPipe(), ipAddress, endPort, startPort, (byte)0, 120);
	}
}
