package firewall;

public abstract class Endpoint {
	boolean active;
	PortRule port;

	public abstract boolean isActive();
	public abstract void shutdown();
}
