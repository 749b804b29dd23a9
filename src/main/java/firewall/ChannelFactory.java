/*
 * Creates the TCP and UDP endpoints for a port range from startPort to endPort.
 */
package firewall;

public interface ChannelFactory {
	public Endpoint createTcpEndpoint(int startPort, int endPort);
	public Endpoint createUdpEndpoint(int startPort, int endPort);
}
