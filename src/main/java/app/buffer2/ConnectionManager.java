package app.buffer2;

import app.event.SessionListener;
import app.event.Transferor;
import app.window.ChunkInfo;
import app.window.MatchKey;
import java.util.Random;
import net.prinemex.AddressFormatter;
import timing2.Clock;

/**
 * Admits new connections to TcpConnection instance, and handles
 * SYN and SYN+ACK packets, and separates all traffic to the
 * respective TcpConnection instances. Also offers a PacketQueue
 * managed ChunkInfo implementation, to answer packets that belong
 * to no open connection.
 */
public class ConnectionManager {
    /**
     * Shared by all managers for initial sequence numbers.
     */
    static final Random random;

    private static int sequenceCount;

    private static int resetCount;

    private static int dropCount;

    final Clock clock;

    private final Transferor transferor;

    private final MatchKey connKey;

    final PacketQueue packetQueue;

    private final boolean useChecksum;

    final boolean enabled;

    int maxSegment;

    /**
     * Live entries in a singly linked list. Closed entries sit on the free list, reserved until
     * their time passes. The sender and timer pools are linked through nextFree.
     */
    private ConnectionEntry activeHead;

    private ConnectionEntry freeHead;

    private SenderTimer freeSenders;

    private TcpConnection freeTimers;

    Sequence seqNum;

    static {
        random = new Random();
        sequenceCount = 0;
        resetCount = 0;
        dropCount = 0;
    }

    /**
     * Creates a new ConnectionManager with the given transferor, clock, key flag,
     * maximum segment size, and window indicator.
     *
     * @param transferor The transferor that is handed new incoming connections.
     * @param clock The clock used for timeouts.
     * @param useChecksum Flag passed on when building connection keys.
     * @param maxSegment Maximum segment size.
     * @param enabled Whether the remote window size is taken from incoming SYN packets.
     */
    public ConnectionManager(Transferor transferor, Clock clock, boolean useChecksum, int maxSegment, boolean enabled) {
        if (transferor == null || clock == null)
            throw new NullPointerException();
        this.clock = clock;
        this.transferor = transferor;
        connKey = new MatchKey();
        packetQueue = new PacketQueue();
        this.useChecksum = useChecksum;
        this.enabled = enabled;
        this.maxSegment = maxSegment;
        activeHead = null;
        freeHead = null;
        freeSenders = null;
        freeTimers = null;
        seqNum = null;
    }

    /**
     * Sets the maximum segment size.
     *
     * @param maxSegment Maximum segment size.
     */
    public void setMaxSegment(int maxSegment) { this.maxSegment = maxSegment; }

    /**
     * Actively opens a connection from the given local address and port to the given
     * remote address and port. Attaches the given attachment object and uses the given
     * listener to notify the active user.
     *
     * @param local The local address for this connection.
     * @param lport The local port.
     * @param remote The remote address for this connection.
     * @param rport The remote port.
     * @param att The attachment.
     * @param listener The listener to notify on events for this connection.
     * @return The new channel, or null if the connection is open or still waiting to time out.
     */
    public TcpChannel connect(AddressFormatter local, int lport, AddressFormatter remote, int rport,
            Object att, SessionListener listener) {
        TcpConnection ret;
        // Remote goes first, matching receive, where the sender of a reply is the remote side.
        connKey.init(remote,rport,local,lport,useChecksum);
        ConnectionEntry entry = activeHead;
        while (entry != null) {
            if (connKey.sameAs(entry.key))
                return null;
            entry = entry.next;
        }
        // Times are compared by int difference, so the order holds across wraparound while the gap
        // stays under 2^31 ticks.
        int now = (int) clock.now();
        ConnectionEntry prev = null;
        ConnectionEntry empty = null;
        ConnectionEntry before = null;
        entry = freeHead;
        while (entry != null) {
            if (connKey.sameAs(entry.key))
                break;
            // Remembers the first expired free entry as a spare slot while still searching for the
            // exact key.
            if (empty == null && now - entry.time >= 0) {
                empty = entry;
                before = prev;
            }
            prev = entry;
            entry = entry.next;
        }
        // A matching entry still reserved refuses the connect with null. Otherwise that entry is
        // reused, or the spare slot, or a new entry.
        if (entry == null || ((now - entry.time) >= 0)) {
            if (entry == null) {
                if (empty == null)
                    entry = new ConnectionEntry();
                else {
                    if (before == null)
                        freeHead = empty.next;
                    else
                        before.next = empty.next;
                    entry = empty;
                }
                entry.key = connKey.copy();
                // Only a new key gets a random base; a reused key keeps the sequence stored when
                // it closed.
                entry.seq = random.nextInt();
            } else {
                if (prev == null)
                    freeHead = entry.next;
                else
                    prev.next = entry.next;
            }
            entry.next = activeHead;
            activeHead = entry;
            if (freeTimers == null)
                ret = new TcpConnection(this);
            else {
                ret = freeTimers;
                freeTimers = freeTimers.nextFree;
            }
            entry.sender = null;
            entry.timer = ret;
            // The start is 16777216 to 33554431 above the stored sequence (mod 2^32), so it clears
            // the previous connection's numbers.
            ret.openActive(entry, local, lport, remote, rport, att, entry.seq + 0x1000000 +
                (random.nextInt() & 0xFFFFFF));
            ret.listener = listener;
        } else
            ret = null;
        return ret;
    }

    /**
     * Gets the queue of reset and acknowledgement headers produced by this manager.
     * This packet queue can be used in a transferor, just like any other ChunkInfo element.
     *
     * @return This packet queue.
     */
    public ChunkInfo getPacketQueue() { return packetQueue; }

    /**
     * Handles a TCP segment received from the given source for the given destination.
     *
     * @param src The source.
     * @param dst The destination.
     * @param att The attachments.
     * @param data The data.
     * @param offset The offset.
     * @param length The length of the packet.
     */
    public void receive(AddressFormatter src, AddressFormatter dst, Object att, byte[] data, int offset, int length) {
        // The high nibble of byte 12 counts 32-bit words; masking and shifting by 2 gives bytes,
        // e.g. 0x50 gives 20.
        int headerLength = (data[offset+12] & 0xF0) >> 2;
        if (length < headerLength || headerLength < 20)
            return;
        // one's complement sum over the pseudo header and the whole segment
        int byteSum = src.wordSum() + dst.wordSum() + 6 + length;
        // Adds big-endian 16-bit words. An odd last byte is added as a high byte with a zero low
        // byte.
        int pos = offset + (length & 0xFFFE);
        while (pos > offset) {
            pos -= 2;
            byteSum += 256*(data[pos] & 0xFF) + (data[pos+1] & 0xFF);
        }
        int q = byteSum + (length & 1) * 256*(data[offset + length - 1] & 0xFF);
        // Two folds leave a 16-bit sum; a valid segment gives 0xFFFF.
        byteSum = (0xFFFF & q) + (q >> 16);
        byteSum = (0xFFFF & byteSum) + (byteSum >> 16);
        if (byteSum != 0xFFFF)
            return;
        // Source port is in bytes 0-1 and destination port in bytes 2-3, big-endian.
        int srcPort = 256*(data[offset] & 0xFF) + (data[offset+1] & 0xFF);
        int dstPort = 256*(data[offset+2] & 0xFF) + (data[offset+3] & 0xFF);
        connKey.init(src,srcPort,dst,dstPort,useChecksum);
        ConnectionEntry entry = activeHead;
        while (entry != null) {
            if (connKey.sameAs(entry.key))
                break;
            entry = entry.next;
        }
        // An entry with a timer is an open connection; one without is still in the handshake under
        // its SenderTimer.
        if (entry != null && entry.timer != null)
            entry.timer.receive(data,offset,offset+headerLength,length-headerLength);
        else if (entry != null) {
            entry.sender.handleAck(data,offset,offset+headerLength,length-headerLength);
        } else {
            int now = (int) clock.now();
            ConnectionEntry prev = null;
            ConnectionEntry empty = null;
            ConnectionEntry before = null;
            entry = freeHead;
            while (entry != null) {
                if (connKey.sameAs(entry.key))
                    break;
                if (empty == null && now - entry.time >= 0) {
                    empty = entry;
                    before = prev;
                }
                prev = entry;
                entry = entry.next;
            }
            // Flag bits: 2 SYN, 4 RST, 16 ACK. A reserved entry answers a SYN with a reset and any
            // other ACK with a re-ACK from its stored numbers.
            if (entry != null && now - entry.time < 0) {
                // closed connection still waiting to time out
                if ((data[offset + 13] & 4) == 0) {
                    if ((data[offset+13] & 16) == 0) {
                        if ((data[offset+13] & 2) != 0)
                            packetQueue.enqueueFromPacket(dst,src,att,data,offset,length,true);
                    } else
                        packetQueue.enqueueDataAck(dst,dstPort,src,srcPort,att,entry.seq,
                                entry.ackNum.intValue()+1);
                } else if ((data[offset+13] & 16) == 0) {
                    // An RST without ACK ends the reservation only if its sequence number (bytes
                    // 4-7) equals the stored ack + 1.
                    if (((data[offset+4] & 0xFF) << 24) + ((data[offset+5] & 0xFF) << 16)
                            + ((data[offset+6] & 0xFF) << 8) + (data[offset+7] & 0xFF) == 1+entry.ackNum.intValue())
                        entry.time = now;
                } else if (((data[offset+8] & 0xFF) << 24) + ((data[offset+9] & 0xFF) << 16)
                        + ((data[offset+10] & 0xFF) << 8) + (data[offset+11] & 0xFF) == entry.seq) {
                    entry.time = now;
                }
                return;
            }
            // Segments carrying RST are dropped without an answer.
            if ((data[offset + 13] & 22) != 2) {
                // not a plain SYN: answer ACKs without RST with a reset
                if ((data[offset + 13] & 4) == 0 && (data[offset + 13] & 16) > 0)
                    packetQueue.enqueueFromPacket(dst,src,att,data,offset,length,false);
                return;
            }
            // Slot choice matches connect: the matching entry, else the spare slot, else a new
            // one.
            if (entry == null) {
                if (empty == null)
                    entry = new ConnectionEntry();
                else {
                    if (before == null)
                        freeHead = empty.next;
                    else
                        before.next = empty.next;
                    entry = empty;
                }
                entry.key = connKey.copy();
                entry.seq = random.nextInt();
            } else if (prev == null) {
                freeHead = entry.next;
            } else {
                prev.next = entry.next;
            }
            entry.next = activeHead;
            activeHead = entry;
            SenderTimer sender;
            if (freeSenders == null)
                sender = new SenderTimer(this);
            else {
                sender = freeSenders;
                freeSenders = freeSenders.nextFree;
            }
            TcpConnection timer;
            if (freeTimers == null)
                timer = new TcpConnection(this);
            else {
                timer = freeTimers;
                freeTimers = freeTimers.nextFree;
            }
            entry.sender = sender;
            // During the handshake the sender holds the pooled TcpConnection, and timer stays
            // null.
            entry.timer = null;
            sender.start(entry, timer, src, srcPort, dst, dstPort, att);
            sender.handleSegment(data,offset,offset+headerLength,length-headerLength);
            // The transferor receives the sender only after it has handled the SYN.
            transferor.transfer(src,srcPort,dst,dstPort,att,sender);
        }
    }

    /**
     * Resets pending connections and flushes established ones.
     */
    public void closeAll() {
        ConnectionEntry entry, temp;
        entry = activeHead;
        while (entry != null) {
            temp = entry.next;
            if (entry.sender != null)
                entry.sender.reset();
            else if (entry.timer != null)
                entry.timer.flush();
            entry = temp;
        }
    }

    /**
     * Moves the entry from the active list to the free list and recycles its
     * connection objects. With timed_wait the entry stays reserved for another
     * 120000 clock ticks; with flag set the sender is not recycled.
     */
    void release(ConnectionEntry connection, int seqNum, Integer ack, boolean timed_wait, boolean flag) {
        ConnectionEntry entry, prev;
        prev = null;
        connection.seq = seqNum;
        connection.ackNum = ack;
        // Time becomes a deadline: 120000 ticks ahead for timed wait, otherwise now, so the entry
        // is at once reusable.
        connection.time = (timed_wait ? 120000 : 0) + ((int) clock.now());
        if (connection.timer != null) {
            connection.timer.nextFree = freeTimers;
            freeTimers = connection.timer;
            connection.timer = null;
        } else {
            // The handshake never finished, so the timer held by the sender goes back to the pool.
            connection.sender.timer.nextFree = freeTimers;
            freeTimers = connection.sender.timer;
            connection.sender.timer = null;
            // With flag set the sender is kept out of the pool; recycleSender can return it later.
            if (!flag) {
                connection.sender.nextFree = freeSenders;
                freeSenders = connection.sender;
            }
            connection.sender = null;
        }
        entry = activeHead;
        // The connection must be on the active list; the walk assumes it is found.
        while (entry != connection) {
            prev = entry;
            entry = entry.next;
        }
        if (prev == null)
            activeHead = connection.next;
        else
            prev.next = connection.next;
        // The entry keeps key, seq and ackNum so later segments for the same ports are answered
        // from this closed state.
        connection.next = freeHead;
        freeHead = connection;
    }

    void recycleSender(SenderTimer sender) {
        sender.nextFree = freeSenders;
        freeSenders = sender;
    }

}
