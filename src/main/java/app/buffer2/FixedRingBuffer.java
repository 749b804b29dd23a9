/*
 * Stores bytes in a power-of-two array, tracked as a read index plus a size. Writers fill free
 * space through the view from asByteBuffer and then call commit to count what they wrote. Readers
 * copy bytes out with readInto, which leaves them in place, and drop them with discard.
 */
package app.buffer2;

import app.math.CyviDor;
import java.nio.Buffer;
import java.nio.ByteBuffer;

class FixedRingBuffer
{
    private final ByteArrayHolder holder;

    private final byte[] data;
    private final int capacity;
    private final int mask;

    private int readIndex;
    private int size;

    private ByteBuffer view;
    private int viewStart;


    public FixedRingBuffer(int capacity)
    {
        // Capacity must be a power of two of at least 2, so mask (capacity - 1) turns any index
        // sum into a wrapped index with one bitwise and.
        if (capacity < 2 || !CyviDor.isPowerOfTwo(capacity)) throw new IllegalArgumentException();

        holder = new ByteArrayHolder();

        data = new byte[capacity];
        this.capacity = capacity;
        mask = capacity - 1;
        readIndex = 0;
        size = 0;
        view = null;
        viewStart = 0;

        holder.bytes = data;
    }


    public void clear()
    {
        readIndex = 0;
        size = 0;
    }


    public int getSize()
    {
        return size;
    }


    public boolean isEmpty()
    {
        return size == 0;
    }


    public boolean isFull()
    {
        return size == capacity;
    }


    public void discard(int size)
    {
        // Parsed as (readIndex + size) & mask: with capacity 8 and readIndex 6, discarding 3
        // leaves readIndex 1. Nothing checks that size stays within getSize().
        readIndex = readIndex + size & mask;
        this.size -= size;
    }


    public int readInto(int offset, int size, byte[] buffer, int index)
    {
        int result = 0;
        // Clamps to the bytes held past offset; an offset at or beyond the size copies nothing and
        // returns 0.
        size = Math.min(size, this.size - offset);
        if (size > 0)
        {
            int copyStart = readIndex + offset & mask;
            // Splits the copy at the array end: capacity 8, readIndex 6, offset 0 and 5 bytes
            // copies 2 from indices 6 and 7, then 3 from index 0.
            int copySize = Math.min(size, capacity - copyStart);
            System.arraycopy(data, copyStart, buffer, index, copySize);
            if (size == copySize)
            {
                result = size;
            }
            else
            {
                System.arraycopy(data, 0, buffer, index + copySize, size - copySize);
                result = size;
            }
        }
        return result;
    }


    public ByteBuffer asByteBuffer()
    {
        if (view == null)
        {
            view = ByteBuffer.wrap(data);
        }
        ((Buffer)view).position(0);
        // The view runs from the write index to the end of free space or the array end, whichever
        // comes first. With capacity 8, readIndex 2 and size 3 it covers positions 5 to 7, which
        // is only 3 of the 5 free bytes.
        int absoluteLimit = readIndex + size & mask;
        ((Buffer)view).limit(Math.min(capacity + absoluteLimit - size, capacity));
        ((Buffer)view).position(absoluteLimit);
        viewStart = absoluteLimit;

        return view;
    }


    /**
     * Counts the bytes written into the view returned by {@link #asByteBuffer}
     * and adds them to the buffer.
     * @return the number of bytes that were added.
     */
    public int commit()
    {
        int bytes = view.position() - viewStart;
        size += bytes;
        return bytes;
    }
}
