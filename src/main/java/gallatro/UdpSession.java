package gallatro;

import app.link.Protocol;
import app.link.Timeout;

class UdpSession extends Timeout {

	final UdpConnection connection;

	UdpSession(UdpConnection connection, Protocol protocol, boolean dir,
			net.prinemex.Address source, int sourcePort, net.prinemex.Address dest,
			int destPort) {
		super(protocol, dir, source, sourcePort, dest, destPort);
		this.connection = connection;
	}

	@Override
	public void onDone(boolean success) {
	}

	@Override
	public void nextId() {
	}
}
