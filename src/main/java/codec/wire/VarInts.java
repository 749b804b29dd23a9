/*
 * Writes and reads fixed-width big-endian integers as 7-bit units, one per byte, with each byte
 * masked by 0x7F so its top bit stays clear. It also writes length-prefixed strings whose
 * characters outside 6..0x7F are expanded into such units. Each writer rejects values that do not
 * fit its width, stores the most significant unit first, and returns the number of bytes written
 * so callers can advance their index. Readers exist for the 14-bit and single-byte forms.
 */
package codec.wire;

import java.util.regex.Pattern;

public class VarInts {

	/**
	 * Four units carry 28 bits; e.g. 0x4000 is written as 0, 1, 0, 0.
	 */
	public static int writeVarInt28(int val, byte[] buf, int idx) {
		// Negative and over-wide values throw before any byte is written.
		if ((val < 0) | (val > 0xFFFFFFF))
			throw new IllegalArgumentException();
		buf[idx++] = (byte) (val >>> 21 & 0x7F);
		buf[idx++] = (byte) (val >>> 14 & 0x7F);
		buf[idx++] = (byte) (val >>> 7 & 0x7F);
		buf[idx++] = (byte) (val & 0x7F);
		return 4;
	}

	public static int writeVarInt21(int val, byte[] buf, int idx) {
		if ((val < 0) | (val > 0x1FFFFF))
			throw new IllegalArgumentException();
		buf[idx++] = (byte) (val >>> 14 & 0x7F);
		buf[idx++] = (byte) (val >>> 7 & 0x7F);
		buf[idx++] = (byte) (val & 0x7F);
		return 3;
	}

	public static int writeVarInt14(int val, byte[] buf, int idx) {
		if ((val < 0) | (val > 0x3FFF))
			throw new IllegalArgumentException();
		buf[idx++] = (byte) (val >>> 7 & 0x7F);
		buf[idx++] = (byte) (val & 0x7F);
		return 2;
	}

	public static int writeVarInt7(int val, byte[] buf, int idx) {
		if ((val < 0) | (val > 0x7F))
			throw new IllegalArgumentException();
		buf[idx++] = (byte) (val & 0x7F);
		return 1;
	}

	/**
	 * A byte can never exceed 0x7F, so only negative bytes, those with the top bit set, are
	 * rejected.
	 */
	public static int writeVarByte(byte val, byte[] buf, int idx) {
		if ((val < 0) | (val > 0x7F))
			throw new IllegalArgumentException();
		buf[idx++] = (byte) (val & 0x7F);
		return 1;
	}

	/**
	 * Inverse of writeVarInt14: e.g. bytes 1, 5 give 1 << 7 plus 5, which is 133; any top bit in
	 * the input is masked off, not checked.
	 */
	public static int readVarInt14(final byte[] buf, int idx) {
		int ret = 0;
		ret += (buf[idx++] & 0x7F) << 7;
		ret += buf[idx] & 0x7F;
		return ret;
	}

	public static byte readVarByte(final byte[] buf, int idx) {
		return (byte) (buf[idx] & 0x7F);
	}

	public static int writeVarLong49(long val, byte[] buf, int idx) {
		if ((val < 0) | (val > 0x1FFFFFFFFFFFFL))
			throw new IllegalArgumentException();
		buf[idx++] = (byte) (val >>> 42 & 0x7F);
		buf[idx++] = (byte) (val >>> 35 & 0x7F);
		buf[idx++] = (byte) (val >>> 28 & 0x7F);
		buf[idx++] = (byte) (val >>> 21 & 0x7F);
		buf[idx++] = (byte) (val >>> 14 & 0x7F);
		buf[idx++] = (byte) (val >>> 7 & 0x7F);
		buf[idx++] = (byte) (val &  0x7F);
		return 7;
	}
	public static int writeVarLong42(long val, byte[] buf, int idx) {
		if ((val < 0) | (val > 0x3FFFFFFFFFFL))
			throw new IllegalArgumentException();
		buf[idx++] = (byte) (val >>> 35 & 0x7F);
		buf[idx++] = (byte) (val >>> 28 & 0x7F);
		buf[idx++] = (byte) (val >>> 21 & 0x7F);
		buf[idx++] = (byte) (val >>> 14 & 0x7F);
		buf[idx++] = (byte) (val >>> 7 & 0x7F);
		buf[idx++] = (byte) (val &  0x7F);
		return 6;
	}
	public static int writeVarLong35(long val, byte[] buf, int idx) {
		if ((val < 0) | (val > 0x7FFFFFFFFL))
			throw new IllegalArgumentException();
		buf[idx++] = (byte) (val >>> 28 & 0x7F);
		buf[idx++] = (byte) (val >>> 21 & 0x7F);
		buf[idx++] = (byte) (val >>> 14 & 0x7F);
		buf[idx++] = (byte) (val >>> 7 & 0x7F);
		buf[idx++] = (byte) (val &  0x7F);
		return 5;
	}

	/**
	 * The two-byte prefix holds the data length plus one, so null writes 0 and "" writes 1, which
	 * keeps the two cases distinct. For "ab" the prefix is 3 and the call returns 4. Data longer
	 * than 0x3FFE bytes makes writeVarInt14 throw.
	 */
	public static int writeString(String txt, byte[] buf, int idx) {
		if (txt == null) {
			writeVarInt14(0, buf, idx);
			return 2;
		} else {
			byte[] data = encodeToBytes(txt);
			int N = data.length + 1;
			writeVarInt14(N, buf, idx);
			System.arraycopy(data, 0, buf, idx + 2, data.length);
			return N + 1;
		}
	}

	/**
	 * escapeString yields one char for each byte that encodeToBytes produces, so the result
	 * matches writeString's return value; e.g. "ab" gives 4.
	 */
	public static int sizeOfString(String txt) {
		if (txt == null)
			return 2; // Only the two-byte length prefix
		else {
			txt = escapeString(txt);
			return txt.length() + 2; // Plus the two-byte length prefix
		}
	}

	private static final char[] scratch = new char[1];

	// Expands every character outside 6..0x7F into two or three 7-bit units
	private static String escapeString(String txt) {
		if (txt == null)
			return null;
		final char[] str = txt.toCharArray();
		// The first pass counts the output length: one extra unit for chars 0..5 and 0x80..0xFF,
		// and two extra for chars above 0xFF.
		int N = str.length;
		for (char c : str)
			if (c < 6 || c > 0x7f)
				if (c > 0xff)
					N += 2;
				else
					N += 1;
		// No character needs expanding, so the input is returned unchanged.
		if (N == str.length)
			return txt;
		final char[] out = new char[N];
		N = 0;
		for (char c : str)
			if (c >= 6 && c <= 0x7f)
				out[N++] = c;
			else if (c > 0xff) {
				// The lead unit is c >>> 14 plus 2, which falls in 2..5, and a two-unit lead c >>>
				// 7 is 0 or 1. Both lie below 6, where plain characters begin, which is why chars
				// 0..5 must be escaped. E.g. 0x1234 becomes 2, 0x24, 0x34, and 0xE9 becomes 1,
				// 0x69.
				out[N++] = (char) ((c >>> 14) + 2);
				out[N++] = (char) ((c >>> 7) & 0x7f);
				out[N++] = (char) (c & 0x7f);
			} else {
				out[N++] = (char) (c >>> 7);
				out[N++] = (char) (c & 0x7f);
			}
		// The second pass must fill exactly the counted length.
		if (N != out.length)
			throw new IllegalStateException();
		return new String(out);
	}

	// Same 7-bit expansion as escapeString, written as bytes
	private static byte[] encodeToBytes(String txt) {
		if (txt == null)
			return null;
		final char[] str = txt.toCharArray();
		int N = str.length;
		for (char c : str)
			if (c < 6 || c > 0x7f)
				if (c > 0xff)
					N += 2;
				else
					N += 1;
		// The array is sized by the same count as escapeString, so its length equals sizeOfString
		// minus the two prefix bytes.
		final byte[] data = new byte[N];
		N = 0;
		for (char c : str)
			if (c >= 6 && c <= 0x7f)
				data[N++] = (byte) (c);
			else if (c > 0xff) {
				data[N++] = (byte) ((c >>> 14) + 2);
				data[N++] = (byte) ((c >>> 7) & 0x7f);
				data[N++] = (byte) (c & 0x7f);
			} else {
				data[N++] = (byte) (c >>> 7);
				data[N++] = (byte) (c & 0x7f);
			}
		if (N != data.length)
			throw new IllegalStateException();
		return data;
	}

	/**
	 * Matches a dotted address of four parts, each 0 to 255 written in up to three digits, with
	 * leading zeros allowed.
	 */
	private static final Pattern IPV4_PATTERN = Pattern.compile(
			"^(25[0-5]|2[0-4][0-9]|[01]?[0-9]?[0-9])\\."
			+ "(25[0-5]|2[0-4][0-9]|[01]?[0-9]?[0-9])\\."
			+ "(25[0-5]|2[0-4][0-9]|[01]?[0-9]?[0-9])\\."
			+ "(25[0-5]|2[0-4][0-9]|[01]?[0-9]?[0-9])$");
}
