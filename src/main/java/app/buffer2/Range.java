package app.buffer2;

/**
 * Holds the offset and length of a writable range of bytes in a scatter buffer.
 */
public final class Range
{
    /**
     * Sequence number of the next byte the buffer expects in order.
     */
    public int offset;

    /**
     * Number of bytes that may still be written to the buffer starting at
     * <var>offset</var>.
     */
    public int length;


    /**
     * Package-private, so ranges are created only within this package.
     */
    Range()
    {
    }
}
