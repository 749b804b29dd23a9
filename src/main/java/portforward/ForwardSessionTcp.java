/*
 * Timeout for a ForwardSession built from a SessionFactory. onDone stores the pause flag and shows
 * PAUSED only while the owner is ESTABLISHED, otherwise the owner's status. nextId fails the owner
 * with a null exception.
 */
package portforward;

import app.link.ConnectionState;
import app.link.Protocol;
import app.link.Timeout;
import net.prinemex.Address;

class ForwardSessionTcp extends Timeout {
	final ForwardSession owner;
	
	ForwardSessionTcp(ForwardSession owner, Protocol protocol, boolean reset, Address remoteAddress, int remotePort, Address localAddress, int localPort) {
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
		owner.fail((Exception)null);
	}
}
