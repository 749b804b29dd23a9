/*
 * Timeout tied to one ForwardConnection. onDone copies the pause flag to the owner and shows
 * PAUSED only while the owner is ESTABLISHED, otherwise the owner's status; for example, paused
 * while CLOSING stays CLOSING. nextId reports an error with a null exception.
 */
package portforward;

import app.link.ConnectionState;
import app.link.Protocol;
import app.link.Timeout;
import net.prinemex.Address;

class ForwardConnectionTcp extends Timeout {
	final ForwardConnection owner;
	
	ForwardConnectionTcp(ForwardConnection owner, Protocol protocol, boolean reset, Address remoteAddress, int remotePort, Address localAddress, int localPort) {
		super(protocol, reset, remoteAddress, remotePort, localAddress, localPort);
		this.owner = owner;
	}
	
	@Override
	public void onDone(boolean paused) {
		owner.paused = paused;
		owner.setPaused(paused);
		owner.tcp.state = owner.paused && owner.status == ConnectionState.ESTABLISHED ? ConnectionState.PAUSED : owner.status;
	}
	
	@Override
	public void nextId() {
		owner.onError((Exception)null);
	}
}
