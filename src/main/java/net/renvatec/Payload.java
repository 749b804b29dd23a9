/*
 * Contract for the messages Block encodes: kind, body size, body writer and two size-header flags.
 */
package net.renvatec;

public interface Payload {
	public byte getKind();
	public int size();
	public void writeTo(byte[] dst, int off);
	public boolean hasExtraByte();
	public boolean hasWideField();
}
