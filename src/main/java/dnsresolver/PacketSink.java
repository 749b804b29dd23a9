/*
 * Receives a reply message as a slice of a byte array.
 */
package dnsresolver;

public interface PacketSink {
	public void write(byte[] message, int offset, int length);
}
