package util.hexdump;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * This class provides an easy way to generate hex dumps of data.
 */
public class HexDump {

	/** Used to build output as Hex */
	static private final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

	/**
	 * Public static method to dump a byte array in hex. If the passed array is
	 * null, it prints "null" followed by a newline.
	 * 
	 * @param buf
	 *            Array to dump in hex
	 */
	public static void dump(byte[] buf) {
		if (buf == null) {
			System.out.println("null");
		} else {
			dump(buf, 0, buf.length, "");
		}
	}

	/**
	 * Public static method to dump an array of bytes in hex, prefixing each
	 * line of the output with the given indent. If the passed array
	 * is null, it prints "null" followed by a newline.
	 * 
	 * @param buf
	 *            Array of bytes to dump in hex
	 * @param indent
	 *            Prefix for each output line
	 */
	public static void dump(byte[] buf, String indent) {
		if (buf == null) {
			System.out.println(indent + "null");
		} else {
			dump(buf, 0, buf.length, indent);
		}
	}

	/**
	 * Public static method to dump an array of bytes in hex
	 * 
	 * @param buf
	 *            Array of bytes to dump in hex
	 * @param ofs
	 *            Offset of where to begin dumping data
	 * @param len
	 *            Length of data to dump
	 */
	public static void dump(byte[] buf, int ofs, int len) {
		dump(buf, ofs, len, "");
	}

	private static final Map identityCache = new IdentityHashMap();
	
	/**
	 * Public static method to dump an array of bytes in hex, prefixing each line
	 * of the output with the given indent. If the passed array is
	 * null, it prints "null" followed by a newline.
	 * 
	 * @param buf The array of bytes to dump in hex
	 * @param ofs The offset of where to begin dumping data
	 * @param len The length of data to dump
	 * @param indent Prefix for each output line
	 */
	public static void dump(byte[] buf, int ofs, int len, String indent) {
		if (buf != null) {
			String hex = "";
			String out = "";
			int indx = ofs;
			int n = 0;
			// Covers buf[ofs] to buf[ofs+len-1]; a len of zero prints nothing.
			while (indx < ofs + len) {
				// Masking turns a signed byte into 0-255, so -1 becomes 255 and prints "FF".
				int z = ((int) buf[indx]) & 0xFF;
				hex = hex + HEX_DIGITS[z >> 4] + HEX_DIGITS[z & 0xF] + " ";
				// Only printable ASCII 32-126 is shown as itself; other bytes show as a dot.
				out = out + ((z >= 32 && z < 127) ? (char) z : '.');
				indx++;
				n++;
				// The extra space after the eighth byte splits each line into two groups of eight.
				if (n == 8) {
					hex = hex + ' ';
					out = out + ' ';
				} else if (n == 16) {
					// Write the line We have 16 bytes
					System.out.println(indent + hex + "   " + out);
					hex = "";
					out = "";
					n = 0;
				}
			}

			// Write out any left over data
			if (n != 0) {
				// Pad up to 16 bytes
				while (n < 16) {
					// Three spaces per missing byte, plus the middle gap, keep the text column
					// aligned with full lines.
					hex = hex + "   ";
					n++;
					if (n == 8) {
						hex = hex + ' ';
					}
				}
				System.out.println(indent + hex + "   " + out);
			}
		} else {
			System.out.println(indent + "null");
		}
	}
}
