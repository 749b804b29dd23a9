/*
 * Ports the app opens, each with a default number and the storage key under which PortManager
 * saves its assignment.
 */
package ports;

public enum PortType {
	HTTP(8820, "httpPort"), PROXY(8821, "proxyPort"), SSTP(8822, "sstpPort"), PPP(
			8823, "pppPort"), IP(8824, "ipPort");

	public final int defaultPort;
	public final String configKey;

	private PortType(int defaultPort, String configKey) {
		this.defaultPort = defaultPort;
		this.configKey = configKey;
	}
}
