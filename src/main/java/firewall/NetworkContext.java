/*
 * Gives endpoints the dispatcher, a way to open a channel between two address-port pairs, and the
 * UDP forwarder.
 */
package firewall;

import net.prinemex.Address;
import net.pelvito.Dispatcher;
import session.SessionHandler;
import gallatro.UdpForwarder;

public interface NetworkContext {
	public Dispatcher getExecutor();
	public SessionHandler openChannel(Address ip, int port, Address ip2, int port2, Byte tag);
	public UdpForwarder getPipe();
}
