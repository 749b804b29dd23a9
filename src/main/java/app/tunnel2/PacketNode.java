package app.tunnel2;

/** A control packet waiting to go out, in a linked list. */
class PacketNode {
	/**
	 * May be longer than length; only the first length bytes go out.
	 */
	byte[] data;
	int length;
	PacketNode next;
}
