/*
 * Creates the connection for a forward from src:srcPort to dest:destPort and returns its
 * ConnectResult.
 */
package portforward;

import net.prinemex.Address;

public interface ForwardFactory {
	public ConnectResult connect(Address src, int srcPort, Address dest, int destPort, byte flags);
}
