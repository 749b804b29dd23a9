/*
 * The same byte-range view as ByteSlice, with a constructor and a hash cache. The cache is reused
 * only while the array, offset and length still match those it was computed from. The array is
 * held through a WeakReference, so the cache keeps no array reachable. Equality compares contents
 * against a CachedByteSlice, a ByteSlice or a byte[] in the same way ByteSlice does, so
 * comparisons between the two classes agree in both directions.
 */
package welvaria;

import java.lang.ref.WeakReference;

public class CachedByteSlice

{
	public byte[] data;
	public int offset, length;

	public CachedByteSlice(byte[] data, int offset, int length)
	{
		this.data = data;
		this.offset = offset;
		this.length = length;
	}

	/**
	 * Holds the array the cached hash was computed from. It is compared by identity in hashCode,
	 * and a collected array reads back as null, which forces a recompute.
	 */
	private WeakReference cachedRef = new WeakReference(null);

	/**
	 * -1 matches no valid offset or length, and with the null cachedHash it marks the cache as
	 * empty.
	 */
	private int cachedOffset = -1;
	private int cachedLength = -1;
	private Integer cachedHash = null;

	private WeakReference secondaryRef = new WeakReference(null);
	private int secondaryOffset = -1;
	private int secondaryLength = -1;
	private WeakReference tertiaryRef = new WeakReference(null);

	@Override
	public boolean equals(Object o)
	{
		final CachedByteSlice b;

		if (o instanceof CachedByteSlice)
		{
			if (o == this) return true;
			b = (CachedByteSlice) o;

			if (b.length != this.length) return false;

			// Different offsets use two indexes walking in step; equal offsets use one index for
			// both arrays.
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
					return true;
				}
			}
		} else
		{

			// ByteSlice gets the same content comparison, so a ByteSlice and a CachedByteSlice
			// over equal bytes are equal either way round.
			if (o instanceof ByteSlice)
			{
				final ByteSlice c = (ByteSlice) o;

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

					// If the slice covers the whole of this same array, no bytes need comparing.
					// Otherwise its range is compared to the byte[] from index 0.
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
		// Any change in offset, length or array identity, or an empty cache, recomputes the hash
		// and refreshes all four cache fields.
		if (cachedOffset != this.offset
				|| cachedLength != this.length
				|| cachedRef.get() != this.data
				|| cachedHash == null)
		{
			int h = 1;
			final int e = this.offset + this.length;
			for (int p = this.offset; p < e; p++)
			{
				// This is the same sum as in ByteSlice, so equal ranges hash alike in both
				// classes; for example, {1,2} gives 994.
				h = this.data[p] + h * 31;
			}

			cachedRef = new WeakReference(this.data);
			cachedOffset = this.offset;
			cachedLength = this.length;
			cachedHash = h;
			return h;
		} else
		{
			return cachedHash;
		}
	}

}
