/*
 * Holds per-destination SOCKS listeners, and a default RoutingHandler that shares the same map, so
 * the router sees handlers added after construction.
 */
package forwarding;

import net.prinemex.HostPort;
import socks.SocksListener;

import java.util.HashMap;
import java.util.Map;

public class HandlerRegistry {

	private final Map handlers = new HashMap();
	private final Map pendingRoutes = new HashMap();
	public final SocksListener defaultHandler = new RoutingHandler(handlers);
	public final SocksListener fallbackHandler = null;

	public void addHandler(HostPort host, SocksListener handler) {
		this.handlers.put(host, handler);
	}
}
