package udp;

import net.prinemex.AddressFormatter;

/**
 * A UDP message, typically used to represent an incoming or outgoing message.
 * May be re-used for multiple messages, by re-assigning field values.
 * <p>
 * Not synchronized.
 */
public class UdpSegment implements Cloneable {

	/**
	 * Clock value recorded when the segment was queued for sending.
	 */
	int timestamp;

	/**
	 * The IP address of the sender of the message.
	 */
	public AddressFormatter sourceAddress;

	/**
	 * The UDP port number of the sender of the message.
	 */
	public int sourcePort;

	/**
	 * The IP address of the intended recipient of the message.
	 */
	public AddressFormatter destAddress;

	/**
	 * The UDP port number of the intended recipient of the message.
	 */
	public int destPort;

	/**
	 * An optional object associated with this message
	 */
	public Object userData;

	/**
	 * The array holding the message data.
	 */
	public byte[] data;

	/**
	 * The start offset in {@link #data} of the actual message data.
	 */
	public int offset;

	/**
	 * The length of the message data.
	 */
	public int length;

	/**
	 * <code>true</code> if a valid checksum was present in the message; <code>false</code> otherwise.
	 */
	public boolean checksumValid;

	/**
	 * Creates a new instance that may be re-used for multiple messages, by re-assigning field values.
	 */
	public UdpSegment() {
	}

	/**
	 * Creates a new instance using the given field values
	 *
	 * @param sourceAddress the sender of the message
	 * @param sourcePort the source port
	 * @param destAddress the intended recipient of the message
	 * @param destPort the destination port
	 * @param userData an optional object associated with the message
	 * @param data a byte array containing the message data
	 * @param offset the start offset of the message data
	 * @param length the length of the message data
	 * @param checksumValid <code>true</code> if a valid checksum was present
	 */
	public UdpSegment(AddressFormatter sourceAddress, int sourcePort, AddressFormatter destAddress, int destPort, Object userData,
					  byte[] data, int offset, int length, boolean checksumValid) {
		// data is stored by reference, so later changes to the array show through.
		this.sourceAddress = sourceAddress;
		this.sourcePort = sourcePort;
		this.destAddress = destAddress;
		this.destPort = destPort;
		this.userData = userData;
		this.data = data;
		this.offset = offset;
		this.length = length;
		this.checksumValid = checksumValid;
	}

	/**
	 * Swaps the source address and port values with the destination address and port values.
	 */
	public void swapEndpoints() {
		// Swapping turns a received segment's endpoints into those of a reply.
		AddressFormatter tmpAddress = destAddress;
		destAddress = sourceAddress;
		sourceAddress = tmpAddress;
		int tmpPort = destPort;
		destPort = sourcePort;
		sourcePort = tmpPort;
	}

	/**
	 * Create a copy of this segment, with {@link #data} allocated to exactly the required length.
	 */
	protected UdpSegment copy() {
		UdpSegment that = new UdpSegment();
		// Addresses and userData are shared by reference, not duplicated.
		that.sourceAddress = this.sourceAddress;
		that.sourcePort = this.sourcePort;
		that.destAddress = this.destAddress;
		that.destPort = this.destPort;
		that.userData = this.userData;
		// Only length bytes are kept, so the copy starts at offset 0; e.g. offset 8 and length 20
		// give a 20-byte array.
		that.data = new byte[this.length];
		that.offset = 0;
		that.length = this.length;
		that.checksumValid = this.checksumValid;
		// Throws IndexOutOfBoundsException if offset plus length runs past data, or
		// NullPointerException if data is null.
		System.arraycopy(this.data, this.offset, that.data, 0, this.length);
		return that;
	}

	@Override
	protected Object clone() {
		return copy();
	}
}
