/*
 * Text helpers. One encodes a string as UTF-8, with a hand-written fallback. Another builds a
 * table, filled when the class loads, that maps hex digit characters to their values. The last
 * formats byte counts to three significant digits with a unit letter from k to E.
 */
package textutil;

public class TextUtil

{
	public static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', };

	/**
	 * This field must stay declared after HEX_DIGITS, because static initializers run in order and
	 * buildHexValueTable reads HEX_DIGITS.
	 */
	public static final int[] HEX_VALUES = buildHexValueTable();
	private static final char[] SIZE_UNIT_STRING = "kMGTPE".toCharArray();
	private static final String[] ORDINAL_SUFFIXES = {"th", "st", "nd", "rd",};
	private static final char[] SIZE_UNIT_CHARS = {'k', 'M', 'G', 'T', 'P', 'E',};

	public static byte[] encodeUtf8(String s)
	{
		if (null == s) return null;

		try
		{
			return s.getBytes("UTF-8");
		}
		catch (Throwable e)
		{
			// fall back to encoding by hand below
		}


		// The fallback works in two passes: the first sizes the output, the second writes it. For
		// example, 'é' (0xE9) takes the two-byte branch and becomes 0xC3 0xA9.
		final char[] ch = s.toCharArray();

		int tlen = 0;
		for (final char c : ch)
		{
			if (c < 128)
			{
				tlen++;
			} else
			{
				if (c < 2048)
				{
					tlen += 2;
				} else
				{
					tlen += 3;
				}
			}
		}

		final byte[] r = new byte[tlen];
		int p = 0;
		for (final char c : ch)
		{
			if (c < 128)
			{
				r[p++] = (byte) c;
			} else
			{
				if (c < 2048)
				{
					r[p++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
					r[p++] = (byte) (0x80 | (c & 0x3F));
				} else
				{
					r[p++] = (byte) (0xE0 | ((c >> 12) & 0xF));
					r[p++] = (byte) (0x80 | ((c >> 6) & 0x3F));
					r[p++] = (byte) (0x80 | (c & 0x3F));
				}
			}
		}

		return r;
	}

	private static int[] buildHexValueTable()
	{
		// A size of 103 covers indices up to 'f' (102). Characters that are not hex digits but
		// fall below that index keep the value 0.
		final int[] xt = new int[103];
		int v = 0;
		for (final char c : HEX_DIGITS)
		{
			xt[Character.toUpperCase(c)] = v;
			xt[Character.toLowerCase(c)] = v;
			v++;
		}
		return xt;
	}


	public static String formatSize(long a)
	{
		if (a >= 1024)
		{
			int z = 0;
			// Each shift by 10 moves up one unit letter, counted in z, and stops while a is still
			// at least 1024. That leaves enough bits for the fractional digits.
			while (a >= (1024 * 1024))
			{
				z++;
				a = a >>> 10;
			}

			// b is the value in the current unit, in thousandths. For 1536, b is 1500; the last
			// branch adds 5 and prints "1.50k".
			long b = ((a * ((long) 1000)) >>> 10);
			if (b >= 100000)
			{
				// Adding half of the dropped place rounds rather than truncates; the other
				// branches do the same with 50 and 5.
				b = (b + 500) / 1000;
				return b + new String(SIZE_UNIT_STRING, z, 1);
			} else
			{
				if (b >= 10000)
				{
					b = b + 50;
					return (b / 1000) + "." + ((b / 100) % 10) + new String(SIZE_UNIT_STRING, z, 1);
				} else
				{
					b = b + 5;
					return (b / 1000) + "." + ((b / 100) % 10) + ((b / 10) % 10) + new String(SIZE_UNIT_STRING, z, 1);
				}
			}
		} else
		{
			// Below 1024 the count is printed as is, with no unit letter.
			return a + "";
		}

	}

}
