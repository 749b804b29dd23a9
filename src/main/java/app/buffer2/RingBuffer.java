/*
 * Rebuilds a byte stream from chunks tagged with sequence numbers in a power-of-two ring. reserve
 * copies each chunk to its slot relative to position. In-order data grows the readable region at
 * once, while data past a gap is kept as a node in a sorted pending list whose offsets count from
 * position. Readers take the contiguous readable bytes through asByteBuffer and then call consume.
 * Nodes come from and return to a per-thread free list, so RingBuffers used on one thread share
 * spare nodes.
 */
package app.buffer2;

import app.math.CyviDor;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Ring buffer that accepts data by sequence number, possibly out of order.  Data that
 * arrives ahead of <var>position</var> is copied into place and recorded as a pending
 * range; once the gap before it has been filled the range becomes part of the readable data.
 * The capacity must be a power of 2 so that indices wrap by bit masking.
 */
class RingBuffer
{
    /**
     * Static, so every RingBuffer on a thread draws spare nodes from one shared free list.
     */
    private final static ThreadLocal nodeHolder = new NodeHolderLocal();

    /**
     * Single instance returned by every reserve call and overwritten by the next one.
     */
    private final Range range;

    private final byte[] data;
    private final int capacity;
    private final int mask;

    /**
     * Index in the data array of the first readable byte.
     */
    private int start;

    /**
     * Number of readable bytes.
     */
    private int size;

    /**
     * Sequence number of the next byte expected in order.
     */
    private int position;

    /**
     * Serves as the head of an ordered linked list of pending data.
     * This field will only be null if there is no pending data.
     */
    private Node pending;

    private ByteBuffer view;
    private int viewStart;


    public RingBuffer(int capacity)
    {
        if (capacity < 2 || !CyviDor.isPowerOfTwo(capacity)) throw new IllegalArgumentException();

        range = new Range();

        data = new byte[capacity];
        this.capacity = capacity;
        mask = capacity - 1;

        start = 0;
        size = 0;
        position = 0;

        pending = null;

        view = null;
        viewStart = 0;
    }


    public void reset(int newPosition)
    {
        start = 0;
        size = 0;

        // Stores one past newPosition, so the next expected sequence number follows the given one.
        // Pending ranges are released because their offsets no longer apply.
        position = newPosition + 1;

        releaseNodes();
    }


    public void releaseNodes()
    {
        NodeHolder holder = (NodeHolder)nodeHolder.get();
        if (holder.head != null)
        {
            Node node = holder.head;
            // Walks to the tail of the thread's free list so the whole pending chain can be
            // appended with one link.
            while (node.next != null)
            {
                node = node.next;
            }
            node.next = pending;
            pending = null;
        }
        else
        {
            holder.head = pending;
            pending = null;
        }
    }


    public int getSize()
    {
        return size;
    }


    public boolean isEmpty()
    {
        return size == 0;
    }


    public int getPosition()
    {
        return position;
    }


    public int getSpace()
    {
        return capacity - size;
    }


    /**
     * One past the highest sequence number that still fits: position 100, capacity 16 and size 4
     * give 112.
     */
    public int getLimit()
    {
        return position + capacity - size;
    }


    public Range reserve(byte[] buffer, int offset, int sequence, int size)
    {
        Range result;
        // skip counts leading bytes that come before position, which were already received; they
        // are stepped over in the source array.
        final int skip = Math.max(position - sequence, 0);
        offset += skip;
        // From here on, sequence holds the chunk's distance past position. It is never negative
        // and uses the same measure as pending node offsets.
        final int padding = sequence + skip - position;
        sequence = padding;
        // Trims the chunk to the free space beyond the gap. A chunk that is wholly old, or wholly
        // out of reach, returns the unchanged range.
        size = Math.min(size - skip, capacity - this.size - sequence);
        if (size <= 0)
        {
            range.offset = position;
            range.length = capacity - this.size;
            result = range;
        }
        else
        {
            // Even out-of-order data is written at its final slot, so a later gap fill needs no
            // second copy. The copy wraps to index 0 when it passes the array end.
            final int dest = start + this.size + sequence & mask;
            final int copySize = Math.min(size, capacity - dest);
            System.arraycopy(buffer, offset, data, dest, copySize);
            if (size > copySize)
            {
                System.arraycopy(buffer, offset + copySize, data, 0, size - copySize);
            }
            final NodeHolder holder = (NodeHolder)nodeHolder.get();
            // The chunk starts exactly at position, so absorb each pending node that now touches
            // or overlaps it. Example: position 100, a node at offset 5 with length 3, and 6 bytes
            // at 100 give size max(6, 8) = 8, which moves position to 108.
            if (sequence == 0)
            {
                Node node;
                if (pending != null)
                {
                    node = pending;
                    while (node != null)
                    {
                        if (node.offset > size) break;
                        size = Math.max(size, node.offset + node.length);
                        Node newHead = node.next;
                        pending = newHead;
                        node.next = holder.head;
                        holder.head = node;
                        node = pending;
                    }
                    // The remaining nodes are rebased because position is about to advance by
                    // size.
                    for (;node != null; node = node.next)
                    {
                        node.offset -= size;
                    }
                }

                position += size;
                this.size = size + this.size;

                range.offset = position;
                range.length = capacity - this.size;
                result = range;
            }
            else
            {
                // The chunk lies past a gap, so readable size and position stay as they are and
                // only the pending list changes.
                if (pending == null)
                {
                    if (holder.head == null)
                    {
                        pending = new Node();
                    }
                    else
                    {
                        pending = holder.head;
                        holder.head = pending.next;
                        pending.next = null;
                    }
                    pending.offset = sequence;
                    pending.length = size;

                    range.offset = position;
                    range.length = capacity - this.size;
                    result = range;
                }
                else
                {
                    // Finds previous, the last node starting before the chunk, and node, the first
                    // starting at or after it. The list stays sorted, and no two neighbours touch.
                    Node previous, node = pending;
                    previous = null;
                    for (;
                         node != null && node.offset < sequence;
                         previous = node, node = node.next
                         );
                    // The chunk starts inside or right at the end of previous, so extend previous
                    // to the chunk's end and merge any following nodes it now reaches. Example:
                    // previous at 10 with length 4 and a chunk at 12 with length 5 give length 7.
                    if (previous != null && previous.offset + previous.length >= sequence)
                    {
                        previous.length = Math.max(previous.length, size + sequence - previous.offset);
                        while (node != null && previous.offset + previous.length >= node.offset)
                        {
                            previous.length = Math.max(previous.length, node.length + node.offset - previous.offset);
                            previous.next = node.next;
                            node.next = holder.head;
                            holder.head = node;
                            node = previous.next;
                        }

                        range.offset = position;
                        range.length = capacity - this.size;
                        result = range;
                    }
                    else
                    {
                        // The chunk ends at or past node's start, so move node back to the chunk's
                        // start, keep the farther end, and then merge followers.
                        if (node != null && node.offset <= sequence + size)
                        {
                            node.length = Math.max(size, node.length + node.offset - sequence);
                            node.offset = sequence;
                            Node next = node.next;
                            while (next != null && node.offset + node.length >= next.offset)
                            {
                                node.length = Math.max(node.length, next.length + next.offset - node.offset);
                                node.next = next.next;
                                next.next = holder.head;
                                holder.head = next;
                                next = node.next;
                            }

                            range.offset = position;
                            range.length = capacity - this.size;
                            result = range;
                        }
                        else
                        {
                            // The chunk touches no neighbour, so insert a recycled or new node
                            // between previous and node.
                            Node newNode;
                            if (holder.head == null)
                            {
                                newNode = new Node();
                            }
                            else
                            {
                                newNode = holder.head;
                                holder.head = newNode.next;
                                newNode.next = null;
                            }

                            if (previous == null)
                            {
                                pending = newNode;
                            }
                            else
                            {
                                previous.next = newNode;
                            }
                            newNode.offset = sequence;
                            newNode.length = size;
                            newNode.next = node;

                            range.offset = position;
                            range.length = capacity - this.size;
                            result = range;
                        }
                    }
                }
            }
        }

        return result;
    }


    /**
     * Exposes only the readable bytes from start up to the array end. Wrapped data needs another
     * call after consume.
     */
    public ByteBuffer asByteBuffer()
    {
        if (view == null)
        {
            view = ByteBuffer.wrap(data);
        }
        ((Buffer)view).position(0);
        ((Buffer)view).limit(Math.min(start + size, capacity));
        ((Buffer)view).position(start);
        viewStart = start;

        return view;
    }


    /**
     * Needs an earlier asByteBuffer call. However far the reader advanced the view, that many
     * bytes leave the readable region.
     */
    public int consume()
    {
        int bytes = view.position() - viewStart;
        start = start + bytes & mask;
        size -= bytes;
        return bytes;
    }


    private static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
}
