package udp;

import net.prinemex.AddressFormatter;

/**
 * Parses incoming UDP messages, verifying the checksum when one is present.
 * <p>
 * Not synchronized.
 */
public class UdpParser {

	/**
	 * The segment object that will be returned on completion of parsing.
	 */
	private final UdpSegment segment;

	/**
	 * Creates a new instance with a new (reusable) {@link UdpSegment}.
	 */
	public UdpParser() {
		// The one segment is reused, so each parse overwrites the previous result, which also
		// references the caller's data array.
		segment = new UdpSegment();
	}

	/**
	 * Parse a message.
	 *
	 * @param sourceAddress the sender of the message
	 * @param destAddress the address of the recipient of the message
	 * @param userData an optional object to associate with the message
	 * @param data a byte array that contains the udp message
	 * @param offset the start point of the udp header in data
	 * @param length the length of the udp message
	 *
	 * @return the message, if it was parsed successfully, or <code>null</code> otherwise
	 */
	public UdpSegment parse(AddressFormatter sourceAddress, AddressFormatter destAddress, Object userData, byte[] data, int offset, int length) {
		// Expects at least 8 header bytes at offset; the length field is bytes 4 and 5,
		// big-endian.
		int udpLength = ((data[offset + 4] & 0xff) << 8) + (data[offset + 5] & 0xff);
		// Rejects a length field beyond the buffer or shorter than the header, except zero, which
		// is accepted only for messages over 65535 bytes.
		if(length < udpLength || udpLength < 8) {
			// a zero length field is only accepted for messages longer than 65535 bytes
			if(udpLength != 0 || length <= 65535) return null;
		} else {
			// Bytes past the length field are ignored.
			length = udpLength;
		}
		// A zero checksum means none was sent; the message is accepted but marked unverified.
		if(data[offset + 6] == 0 && data[offset + 7] == 0) {
			segment.checksumValid = false;
		} else {
			// Summing the pseudo-header and the whole message, checksum field included, gives
			// 0xffff when the checksum is right.
			int sum = sourceAddress.wordSum() + destAddress.wordSum() + 17 + (length >> 16) + (length & 0xffff);
			int pos = offset + ((length & ~1));
			while(pos > offset) sum += (data[--pos] & 0xff) + ((data[--pos] & 0xff) << 8);
			// An odd trailing byte counts as the high byte of a word.
			sum += (length & 1) * ((data[offset + length - 1] & 0xff) << 8);
			sum = (sum >> 16) + (sum & 0xffff);
			sum = (sum >> 16) + (sum & 0xffff);
			if(sum != 0xffff) return null;
			segment.checksumValid = true;
		}
		segment.sourceAddress = sourceAddress;
		segment.sourcePort = ((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff);
		segment.destAddress = destAddress;
		segment.destPort = ((data[offset + 2] & 0xff) << 8) + (data[offset + 3] & 0xff);
		segment.userData = userData;
		segment.data = data;
		segment.offset = offset + 8;
		segment.length = length - 8;
		return segment;
	}
}
