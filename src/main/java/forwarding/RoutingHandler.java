/*
 * Dispatches each incoming SOCKS connect, taking its destination from the second part of the
 * request's HandshakeState. A listener registered for that destination gets the request; otherwise
 * it is bridged to an outbound stream from the session's first SocksFactory.
 */
package forwarding;

import connections.Connection;
import net.prinemex.HandshakeState;
import net.prinemex.HostPort;
import net.prinemex.HostnameAddress;
import socks.SocksConnection;
import socks.SocksError;
import socks.SocksFactory;
import socks.SocksListener;

import java.util.Map;

public class RoutingHandler implements SocksListener {

	@Override
	public void connect(Object schema, Object localIdentity, SocksConnection request) {
		route(schema, (Connection) localIdentity, request);
	}

	private final Map handlers;

	public RoutingHandler(Map handlers) {
		this.handlers = handlers;
	}

	public void route(Object schema, Connection connection, SocksConnection request) {
		HostPort host = (HostPort) ((HandshakeState) request.getRequest()).second;
		System.out.println("Incoming connection to " + host);
		// The lookup depends on HostPort equality with the key that HandlerRegistry.addHandler
		// stored.
		SocksListener handler = (SocksListener) this.handlers.get(host);
		if (handler != null) {
			System.out.println("Forwarding connection to custom handler");
			handler.connect(schema, connection, request);
		} else {
			// Hostname destinations are only logged; the name is passed unresolved to the stream
			// factory.
			if (host.address instanceof HostnameAddress) {
				System.out.println("Need to resolve " + host.address);
			} else {
				System.out.println("Ready to go!");
			}
			SocksFactory stack = connection.handles.first;
			// A session with no outbound factory cannot forward, so the request fails at once.
			if (stack == null) {
				request.fail(SocksError.NOT_SUPPORTED);
			} else {
				System.out.println("Bridging...");
				// The outbound handshake has a null source and the requested destination.
				// StreamBridge registers itself on the new stream, and errors sent to the
				// ForwardFailureHandler fail the request.
				new StreamBridge(request, stack.createStream(new HandshakeState(null, (HostPort) ((HandshakeState) request.getRequest()).second),
						new ForwardFailureHandler(this, request)));
			}
		}
	}
}
