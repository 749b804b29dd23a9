/*
 * Holds the fixed state of one client session: its name, endpoint, user, the settings it was
 * created under, a handle pair built for the user and an expiring cache. ConnectionFactory creates
 * it and later compares its settings.
 */
package connections;

import expiry.ExpiringCache;
import handles.HandlePair;
import handles.HandlePairFactory;
import net.prinemex.IpAddress;

public class Connection {

	public final String name;
	public final IpAddress endpoint;
	public final String user;
	public final ConnectionSettings cs;
	public final HandlePair handles;
	public final ExpiringCache buffer;

	public Connection(String n, IpAddress e, String user,
			ConnectionSettings e2, HandlePairFactory h) {
		super();
		name = n;
		this.endpoint = e;
		this.user = user;
		cs = e2;
		handles = h.create(user);
		buffer = new ExpiringCache(125000);
	}
}
