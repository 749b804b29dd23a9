/*
 * Holds one packet's type byte, its session flag and its payload.
 */
package app.tunnel2;

public class Packet
{
	byte type;
	boolean hasSession;
	byte[] payload;
}
