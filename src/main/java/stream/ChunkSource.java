package stream;

/**
 * Each returned size tells how many bytes the next read call receives. 0 ends the data, and a
 * negative size marks a point where the data may also end.
 */
public interface ChunkSource {
	
	/**
	 * Starts reading and returns the size of the first chunk in bytes.
	 * @return 0 if no data is expected, otherwise the size of the first
	 * chunk, of which only the absolute value is used.
	 * @see #read(byte[],int,int)
	 */
	public int size2();
	
	/**
	 * Consumes a full chunk of data and returns the size of the next one.
	 * @param buf the buffer holding the chunk.
	 * @param off the offset at which the chunk starts.
	 * @param len the length of the chunk.
	 * @return 0 if no more data is expected, -S if the data may end before
	 * the next chunk of S bytes, or the size S of the next chunk otherwise.
	 * @see #size2()
	 */
	public int read(byte[] buf, int off, int len);
	
	/**
	 * Have the data source free any unneeded resources that it held so far.
	 */
	public void finish();
	
}
