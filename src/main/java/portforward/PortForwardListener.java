/*
 * Endpoint that starts a ForwardAcceptor on activate and closes it on shutdown. Calling activate
 * again while an acceptor exists does nothing. A failure while building or submitting the acceptor
 * clears it and returns false, so a later activate tries again.
 */
package portforward;

import firewall.Endpoint;
import firewall.NetworkContext;

public class PortForwardListener extends Endpoint {
	private final NetworkContext manager;
	private final int listenPort;
	private final int destAddress, destPort, localAddress;
	private ForwardAcceptor acceptor;

	/**
	 * The parameters are ordered (destPort, dest), but ForwardAcceptor takes (destAddress,
	 * destPort); activate passes them in the acceptor's order.
	 */
	public PortForwardListener(NetworkContext manager, int listenPort, int destPort, int dest, int localAddress) {
		super();
		this.manager = manager;
		this.listenPort = listenPort;
		this.destPort = destPort;
		this.destAddress = dest;
		this.localAddress = localAddress;
		this.acceptor = null;
	}

	@Override
	public boolean activate() {
		if(acceptor != null) return true;
		try {
			acceptor = new ForwardAcceptor(manager, listenPort, destAddress, destPort, localAddress);
			manager.getExecutor().submit(acceptor);
			return true;
		} catch(Throwable e) {
			acceptor = null;
			return false;
		}
	}

	@Override
	public void shutdown() {
		if(acceptor != null) {
			acceptor.close();
			acceptor = null;
		}
	}
}
