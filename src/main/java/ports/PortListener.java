/*
 * Callback for a port type being released or moved to a new port number.
 */
package ports;

public interface PortListener {
	void onPortReleased(PortType p);
	void onPortChanged(PortType p, int newPort);
}
