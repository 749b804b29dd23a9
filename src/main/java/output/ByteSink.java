package output;

/**
 * Sink for bytes to be sent over a connection of some sort.
 */
public interface ByteSink {
	/**
	 * Writes len bytes of array, starting at index off.
	 */
	void write(byte[] array, int off, int len);
}
