/*
 * Authenticator that turns a handshake into a session, reusing the cached Connection for the same
 * source address when it is still alive. The token must be a HandshakeState whose source is a
 * HostPort, or the casts throw.
 */
package connections;

import handles.HandlePairFactory;
import net.prinemex.HandshakeState;
import net.prinemex.HostPort;

import auth.Authenticator;

import java.lang.ref.WeakReference;

class ConnectionFactory implements Authenticator {
	@Override
	public Object authenticate(Object token, String user, String password) {
		return createSession((HandshakeState) token, user, password);
	}
	final ConnectionCache cache;
	private final ConnectionSettings cs;
	private final HandlePairFactory hf;

	ConnectionFactory(ConnectionCache c, ConnectionSettings cs,
			HandlePairFactory hf) {
		super();
		cache = c;
		this.cs = cs;
		this.hf = hf;
	}

	public Connection createSession(HandshakeState h, String user, String password) {
		// The cache holds weak references, so a session that no caller still holds can be
		// collected; the next handshake from that address then builds a new one.
		WeakReference<Connection> r = (WeakReference<Connection>) cache.sessions
				.get(((HostPort) h.source).address);
		Connection s = r == null ? null : (Connection) r.get();
		// Settings are compared by reference, so only the identical ConnectionSettings object
		// counts as current; any other instance replaces the cached session.
		if (s == null || s.cs != cs) { // a connection of an earlier start of the service is stale
			s = new Connection(((HostPort) h.source).address.toString(),
					((HostPort) h.source).address, user, cs, hf);
			cache.sessions.put(((HostPort) h.source).address,
					new WeakReference<Connection>(s));
		}
		return s;
	}
}
