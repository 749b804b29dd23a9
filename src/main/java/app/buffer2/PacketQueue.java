package app.buffer2;

import app.window.ChunkInfo;
import net.prinemex.AddressFormatter;

/**
 * PacketQueue is a ChunkInfo implementation that holds the
 * reset and acknowledgement headers built by the
 * ConnectionManager; the newest header is read first.
 */
class PacketQueue implements ChunkInfo {

    private PacketHeader head;

    private PacketHeader free;

    private int counter;

    /** Default constructor for a packet queue. */
    public PacketQueue() {
        head = null;
        free = null;
        counter = 0;
    }

    /**
     * Returns the destination of the newest header.
     */
    @Override
    public Object getValue() {
        return peekDestination();
    }

    /**
     * Returns the source of the newest header.
     */
    @Override
    public Object getOwner() {
        return peekSource();
    }

    /**
     * Enqueues a reset answering the given packet.
     * @param src The source for the packet.
     * @param dst The destination for the packet.
     * @param att The packet attachments.
     * @param data The actual packet data.
     * @param offset The offset for the packet data.
     * @param length The length of the packet.
     * @param syn Whether the reset acknowledges the packet.
     */
    public void enqueueFromPacket(AddressFormatter src, AddressFormatter dst, Object att, byte[] data, int offset,
            int length, boolean syn) {
        PacketHeader header;
        if (free == null)
            header = new PacketHeader();
        else {
            header = free;
            free = header.next;
        }
        header.buildFromPacket(src,dst,att,data,offset,length,syn);
        header.next = head;
        head = header;
     }

    /**
     * Enqueues a reset with the given sequence number.
     * @param src The source for the reset.
     * @param srcPort The source port for the reset.
     * @param dst The destination for the reset.
     * @param dstPort The dstPort for the reset.
     * @param att The packet attachment.
     * @param seq The sequence number.
     */
    public void enqueueAck(AddressFormatter src, int srcPort, AddressFormatter dst, int dstPort, Object att, int seq) {
        PacketHeader header;
        if (free == null)
            header = new PacketHeader();
        else {
            header = free;
            free = header.next;
        }
        header.buildAck(src,srcPort,dst,dstPort,att,seq);
        header.next = head;
        head = header;
    }

    /**
     * Puts a reset acknowledging seq + length into the packet queue.
     * @param src The source for this packet.
     * @param srcPort The source port for the packet.
     * @param dst The destination for the packet.
     * @param dstPort The port for the destination.
     * @param att The attachment.
     * @param seq The sequence.
     * @param length The length added to the sequence.
     */
    public void enqueueData(AddressFormatter src, int srcPort, AddressFormatter dst, int dstPort, Object att, int seq,
            int length) {
        PacketHeader header;
        if (free == null)
            header = new PacketHeader();
        else {
            header = free;
            free = header.next;
        }
        header.buildData(src,srcPort,dst,dstPort,att,seq,length);
        header.next = head;
        head = header;
    }

    /**
     * Enqueues an acknowledgement directly in the packet queue.
     * @param src The source for the packet.
     * @param srcPort The source port for this packet.
     * @param dst The destination for this packet.
     * @param dstPort The destination port for this packet.
     * @param att The attachments for this packet.
     * @param seq The sequence.
     * @param ack The acknowledgement number.
     */
    public void enqueueDataAck(AddressFormatter src, int srcPort, AddressFormatter dst, int dstPort, Object att, int seq,
            int ack) {
        PacketHeader header;
        if (free == null)
            header = new PacketHeader();
        else {
            header = free;
            free = header.next;
        }
        header.buildSynAck(src,srcPort,dst,dstPort,att,seq,ack);
        header.next = head;
        head = header;
    }

    /**
     * Returns whether a header is waiting.
     */
    @Override
    public boolean available() { return head != null; }

    /**
     * Always false.
     */
    @Override
    public boolean isValid() {return false;}

    /**
     * Gets the type of this chunk.
     */
    @Override
    public byte getType() { return 6; }

   /** Returns 0. */
    @Override
    public int getEnd() { return 0; }

    /**
     * Returns the counter and increments it.
     */
    @Override
    public int getStart() {
        return counter++;
    }

    /** Peeks at the source address of the newest header. */
    public AddressFormatter peekSource() {
        return head == null ? null : head.src;
    }

    /** Peeks at the destination address of the newest header. */
    public AddressFormatter peekDestination() {
       return head == null ? null : head.dst;
    }

    /**
     * Gets the attachment of the newest header.
     */
    @Override
    public Object getKey() {
        return head == null ? null : head.owner;
    }

    /**
     * Copies the newest header into the given array and removes it.
     */
    @Override
    public int read(byte[] data,int offset,int length) {
        if (length < 20)
            throw new IllegalArgumentException();
        int ret = 0;
        if (head != null) {
            System.arraycopy(head.header,0,data,offset,20);
            head = head.next;
            ret = 20;
        }
        return ret;
    }

}
