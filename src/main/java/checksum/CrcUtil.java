package checksum;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility functions for table-driven CRC32 computation.
 */
public class CrcUtil
{
	/**
	 * One lookup table per polynomial, shared across all calls.
	 */
	private static final Map tablesByPolynomial;
	
	/**
	 * A second map of lookup tables; it is never read or written.
	 */
	private static final Map spareCache;
	
	static
	{
		tablesByPolynomial = new HashMap();
		spareCache = new HashMap();
	}
	
	/**
	 * Returns a lookup table for the given polynomial. As generating the
	 * lookup table is a rather expensive operation, the tables are cached
	 * for reuse.
	 * 
	 * @param polynomial
	 *        the polynomial for which a lookup table is required.
	 * @return a lookup table with the correct values for the given
	 *         polynomial.
	 */
	public static final int[] tableFor(int polynomial)
	{
		// Check whether we already have a matching table
		int[] table = (int[]) tablesByPolynomial.get(polynomial);
		if (table != null)
			return table;
		
		// Generate the lookup table
		table = new int[256];
		// Each pass fills the entries at index n + i, where i is a multiple of the stride k. The
		// first pass writes table[128], the next writes table[64] and table[192], and so on. By
		// the end, all 256 entries are filled.
		table[0] = 0;
		int c = 1;
		int k = 256;
		for (int n = 128; n > 0; n >>= 1)
		{
			// c is the CRC of a single bit. The first pass gives 1 ^ polynomial shifted, so
			// table[128] equals the polynomial.
			c = (c >>> 1) ^ ((c & 1) * polynomial);
			for (int i = 0; i < 256; i += k)
				table[n + i] = c ^ table[i];
			k = n;
		}
		tablesByPolynomial.put(polynomial, table);
		return table;
	}
	
	/**
	 * Updates the given CRC32 value using the given table and byte array.
	 * 
	 * @param table
	 *        the lookup table to use.
	 * @param crc
	 *        the current value of the CRC32.
	 * @param invert
	 *        if true, the returned value will be inverted; otherwise the
	 *        raw value will be returned.
	 * @param buf
	 *        the byte array with which to update the CRC value.
	 * @param off
	 *        the offset at which to start reading data from the array.
	 * @param len
	 *        the number of bytes to read from the array.
	 * @return the updated CRC32 value.
	 */
	public static int update(int[] table, int crc, boolean invert,
		byte[] buf, int off, int len)
	{
		if (off < 0 || len < 0 || off + len > buf.length)
			throw new IllegalArgumentException();
		// From here on, len is the end index, not a count.
		len += off;
		while (off < len)
		{
			// The & 0xFF keeps the index in 0..255 even when the byte is negative.
			crc = table[(crc ^ buf[off++]) & 0xFF] ^ (crc >>> 8);
		}
		// XOR with -1 flips all 32 bits.
		return invert ? crc ^ -1 : crc;
	}
}
