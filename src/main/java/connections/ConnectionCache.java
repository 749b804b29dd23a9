/*
 * Process-wide store of sessions, shared through INSTANCE. getConnection hands out a
 * ConnectionFactory bound to this cache, which creates or reuses sessions.
 */
package connections;

import auth.Authenticator;
import handles.HandlePairFactory;

import java.util.HashMap;
import java.util.Map;

public class ConnectionCache {

	final Map sessions;

	private ConnectionCache() {
		this.sessions = new HashMap();
	}

	public static final ConnectionCache INSTANCE = new ConnectionCache();

	public Authenticator getConnection(ConnectionSettings cs, HandlePairFactory handles) {
		return new ConnectionFactory(this, cs, handles);
	}
}
