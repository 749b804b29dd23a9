/*
 * Network type and proxy, SSL and cacheable flags a session is created under; ConnectionFactory
 * compares instances by identity, not by these fields.
 */
package connections;

public class ConnectionSettings {

	public NetworkType type;
	public boolean useProxy;
	public boolean useSsl;
	public boolean cacheable;

	public ConnectionSettings(NetworkType type, boolean useProxy,
			boolean useSsl, boolean cacheable) {
		super();
		this.type = type;
		this.useProxy = useProxy;
		this.useSsl = useSsl;
		this.cacheable = cacheable;
	}
}
