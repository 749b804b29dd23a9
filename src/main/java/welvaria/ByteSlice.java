/*
 * A mutable view of the bytes data[offset, offset+length). It compares by content with another
 * ByteSlice, a CachedByteSlice or a whole byte[]. The hash is computed on the first hashCode call
 * and kept in cachedHash.
 */
package welvaria;

public class ByteSlice

{
	public byte[] data;
	public int offset;
	public int length;

	private Integer cachedHash;

	@Override
	public boolean equals(Object o)
	{
		final ByteSlice b;

		if (o instanceof ByteSlice)
		{
			if (o == this) return true;
			b = (ByteSlice) o;

			// A length mismatch decides inequality before any byte is read.
			if (b.length != this.length) return false;

			// With different offsets, two indexes walk the ranges in step. With equal offsets, a
			// single index serves both arrays.
			if (b.offset != this.offset)
			{
				final int e = this.offset + this.length;
				int p = this.offset;
				int q = b.offset;

				while (p < e)
				{
					if (b.data[q++] != this.data[p++]) return false;
				}

				return true;
			} else
			{
				if (b.data != this.data)
				{
					int p = this.offset;
					int e = p + this.length;

					while (p < e)
					{
						if (b.data[p] != this.data[p]) return false;
						p++;
					}

					return true;
				} else
				{
					// The same array, offset and length describe the same range, so no bytes need
					// comparing.
					return true;
				}
			}
		} else
		{
			// CachedByteSlice is a separate class, not a subclass, so it gets its own branch using
			// the same comparison.
			if (o instanceof CachedByteSlice)
			{
				final CachedByteSlice c = (CachedByteSlice) o;

				if (c.length != this.length) return false;

				if (c.offset != this.offset)
				{
					final int e = this.offset + this.length;
					int p = this.offset;
					int q = c.offset;

					while (p < e)
					{
						if (c.data[q++] != this.data[p++]) return false;
					}

					return true;
				} else
				{
					if (c.data != this.data)
					{
						int p = this.offset;
						int e = p + this.length;

						while (p < e)
						{
							if (c.data[p] != this.data[p]) return false;
							p++;
						}

						return true;
					} else
					{
						return true;
					}
				}
			} else
			{
				if (o instanceof byte[])
				{
					final byte[] b2 = (byte[]) o;

					if (b2.length != this.length) return false;

					// A byte[] matches when its bytes equal the slice's range. If the slice spans
					// all of that same array, the byte compare is skipped.
					if (b2 != this.data || this.offset != 0 || this.length != this.data.length)
					{
						int p = this.offset;
						int e = p + this.length;
						int q = 0;

						while (p < e)
						{
							if (this.data[p++] != b2[q++]) return false;
						}

						return true;
					} else
					{
						return true;
					}
				} else
				{
					return false;
				}
			}
		}
	}

	@Override
	public int hashCode()
	{
		if (null == cachedHash)
		{
			int h = 1;
			final int e = this.offset + this.length;
			for (int p = this.offset; p < e; p++)
			{
				// Bytes are added as signed values, matching java.util.Arrays.hashCode over the
				// same bytes; for example, {1,2} gives (31+1)*31+2 = 994.
				h = h * 31 + this.data[p];
			}

			cachedHash = h;
		}
		return cachedHash;
	}
}
