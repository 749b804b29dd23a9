/*
 * Walks DNS wire-format names, where a length byte above 63 starts a two-byte compression pointer
 * counted from offset.
 */
package dnsresolver;

public class NameParser {

	public static String[] readStrings(byte[] message, int offset, int length, int start) {
		int bound = offset + length;
		int i = start + offset;
		int qlen = 0;
		do {
			if (message[i] == 0) {
				break;
			} else if ((message[i] & 0xFF) > 63) {
				// The pointer target is the low 6 bits of the first byte followed by the second
				// byte. For example, 0xC0 0x0C jumps to offset+12.
				i = offset + ((message[i + 1] & 0xFF) + ((message[i] & 0x3F) << 8));
			} else {
				qlen++;
				i = i + (message[i] & 0x3F) + 1;
			}
			// Any step reaching offset+length makes the name invalid and returns null.
			if (i >= bound)
				return null;
		} while (true);

		// collect labels which passed checks above
		String[] labels = new String[qlen];
		qlen = 0;
		i = start + offset;
		while (message[i] != 0) {
			if ((message[i] & 0xFF) > 63) {
				i = offset + ((message[i + 1] & 0xFF) + ((message[i] & 0x3F) << 8));
			} else {
				labels[qlen++] = new String(message, i + 1, message[i] & 0x3F);
				i = i + (message[i] & 0x3F) + 1;
			}
		}
		return labels;
	}
	
	/**
	 * Returns the index just past the name's end, which is either its zero byte or a two-byte
	 * pointer. Returns -1 if that end lies beyond offset+length.
	 */
	public static int skipName(byte[] array, int offset, int length) {
		int id = -1;
		final int limit = offset + length;
		do {
			if (array[offset] == 0) {
				if (offset + 1 <= limit)  id = offset + 1;
				break;
			}
			if ((array[offset] & 0xFF) > 63) {
				// a compression pointer takes 2 bytes
				if (offset + 2 <= limit)  id = offset + 2;
				break;
			}
			offset = offset + (array[offset] & 0x3F) + 1;
		} while (offset <= limit);
		return id;
	}

}
