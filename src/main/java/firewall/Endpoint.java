/*
 * Base for a port rule's endpoint; PortRule sets active and port, then calls activate or shutdown.
 */
package firewall;

public abstract class Endpoint {
	boolean active;
	PortRule port;

	public abstract boolean activate();
	public abstract void shutdown();
}
