/*
 * Keeps the state of one TCP connection. receive parses each incoming segment and moves the
 * connection through the handshake, data and close states, feeding payload into receiveBuffer and
 * dropping acknowledged bytes from sendBuffer. Output is pulled: the packet queue calls available
 * to ask whether a segment is due, then read, which uses buildSegment to write the header, an
 * optional MSS option, the checksum and the payload. Sent segments are tracked in a Sequence list
 * whose nodes are borrowed from and returned to the manager's free list seqNum, and their send
 * times feed the smoothed RTT and the retransmit timeout. openActive or openPassive must run
 * before anything else; teardown hands the connection back to the manager and clears owner, after
 * which the remaining methods only warn or do nothing.
 */
package app.buffer2;

import net.prinemex.AddressFormatter;
import app.event.SessionListener;
import app.util.UtilException;

import java.nio.ByteBuffer;

/**
 * Both open methods reset every per-connection field and clear both buffers, so one instance can
 * serve several connections in turn.
 */
class TcpConnection implements TcpChannel {
    /**
     * Flag bits as they appear in byte 13 of the TCP header. Code tests them with masks and shifts
     * SYN right by one so that a SYN counts as a single sequence number.
     */
    private static final int FIN = 1;
    private static final int SYN = 2;
    private static final int RST = 4;
    private static final int ACK = 16;

    private final ConnectionManager manager;

    // Identity
    private int idCounter;
    TcpConnection nextFree = null;
    /**
     * Non-null from an open call until teardown. Many steps check it after a listener callback to
     * detect that the callback ended the connection.
     */
    private ConnectionEntry owner;
    private TcpState state;

    // Send sequence variables
    private int sndUna;      // oldest unacknowledged sequence number
    private int sndNxt;      // next sequence number to send
    private int lastWndSeq;  // ACK number of the segment that last updated the remote window
    private int inFlight;    // bytes sent but not yet acknowledged
    /**
     * Subtracted wherever a sequence delta is turned into a send-buffer byte count, because the
     * SYN uses a sequence number but no buffer byte.
     */
    private int synPending;  // 1 while our SYN is unacknowledged, 0 after
    private int headerFlags; // TCP flags in outgoing segments (0 until the peer's SYN is seen, then ACK)
    /**
     * Covers every queued byte, plus the SYN while it is unsent. Once set, getWriteBuffer returns
     * null and getAvailable returns -1, so no more data can be queued.
     */
    private Integer finSeq;  // our FIN sequence number (if shutting down)

    // Receive sequence variables
    final RingBuffer receiveBuffer; // receive window
    int lastRecvSeq;         // sequence number of the segment that last updated the remote window
    /**
     * available compares this with the next expected sequence number. receive sets it one below
     * that number when it wants an immediate ACK sent.
     */
    int ackSent;             // acknowledgement number in the last segment sent
    Integer remoteFinSeq;    // remote FIN sequence number

    // Flow control
    int remoteWindow;   // remote's advertised receive window
    private boolean zeroWindowSent;  // true if last ACK had win=0
    /**
     * available uses this to send a window update once receive space reaches maxSegment again.
     */
    private boolean windowLow;       // true if window < maxSegment after last send
    /**
     * Stays 536 until an MSS option is parsed in the SYN_SENT path. read limits each segment to
     * mss + 20 bytes.
     */
    int mss;            // peer's maximum segment size (from MSS option)
    /**
     * Ports are added as masked 16-bit values and nothing is folded here. buildSegment folds the
     * full sum later, so this value may exceed 16 bits.
     */
    private int pseudoHeaderSum;     // precomputed checksum part: addresses, protocol, data offset, ports

    private final FixedRingBuffer sendBuffer; // circular send buffer
    /**
     * Each node's low is the first sequence number of a sent segment and its high is the clock
     * value at send time.
     */
    private Sequence sentHead;               // first sequence in outstanding send queue
    private Sequence sentTail;               // last sequence in outstanding send queue

    // RTT estimation: srtt = smoothed RTT, rttvar = RTT variance, rto = retransmit timeout
    private boolean rttInitialized;
    /**
     * All three are in manager.clock units. rto is always clamped to 100..10000.
     */
    private int srtt;
    private int rttvar;
    private int rto;
    /**
     * Absolute clock value at which the oldest outstanding segment is resent. It is null when
     * nothing needs timing.
     */
    private Integer retransmitDeadline;

    // Zero-window probing
    private int probeBackoff;
    /**
     * receive keeps this non-null while the remote window is zero and clears it when the window
     * opens.
     */
    private Integer persistDeadline;

    // Connection endpoints, application attachment and outgoing header fields
    private AddressFormatter localAddress, remoteAddress, packetSource, packetDest;
    private int localPort;
    private int remotePort;
    private Object attachment;
    private byte localPortHi, localPortLo, remotePortHi, remotePortLo;

    SessionListener listener; // application callback
    boolean active;           // true if we initiated (SYN_SENT), false if passive/accepted (SYN_RECEIVED)

    /**
     * Filled at teardown. It is printed when a listener callback turns out to have ended the
     * connection.
     */
    private Throwable debugTrace = null; // debug: captured at teardown, printed on callbacks after it

    /**
     * getValue returns the outgoing destination address and getOwner the outgoing source address.
     */
    @Override
    public Object getValue() { return getDestPacket(); }
    @Override
    public Object getOwner() { return getSourcePacket(); }

    /**
     * Each buffer gets 64 * 2048 = 131072 bytes once. The open methods only reset them.
     */
    public TcpConnection(ConnectionManager manager) {
        this.manager = manager;
        receiveBuffer = new RingBuffer(64 * 2048);
        sendBuffer = new FixedRingBuffer(64 * 2048);
    }

    /**
     * Prepares a connection for a peer-initiated handshake in SYN_RECEIVED. headerFlags starts as
     * ACK, so the first segment built carries SYN plus ACK. Outgoing packets take the remote
     * address as source, and their source-port bytes come from the remotePort argument.
     */
    void openPassive(ConnectionEntry newOwner, AddressFormatter local, int localPort, AddressFormatter remote, int remotePort, Object attachment, int iss) {
        owner = newOwner;
        active = false;
        this.localAddress = local;
        this.localPort = localPort & 0xFFFF;
        this.remoteAddress = remote;
        this.remotePort = remotePort & 0xFFFF;
        this.attachment = attachment;

        // Initialize for outgoing packets: source=remote, dest=local, port from remote highs/lows
        packetSource = remote;
        localPortHi = (byte)(remotePort >> 8);
        localPortLo = (byte) remotePort;
        packetDest = local;
        remotePortHi = (byte)(localPort >> 8);
        remotePortLo = (byte) localPort;
        // Both ports go in masked to 16 bits, so the sum is the same whichever way the header
        // bytes below assign them.
        pseudoHeaderSum = local.wordSum() + 20486 + remote.wordSum() + this.localPort + this.remotePort;

        this.state = TcpState.SYN_RECEIVED;
        
        // Initialize sequence variables
        sndUna = iss;
        // sndUna equals sndNxt while synPending is 1. That makes available report a SYN to send
        // and makes buildSegment set the SYN flag on the first segment.
        sndNxt = iss;
        inFlight = 0;
        remoteWindow = 0;
        synPending = 1;
        headerFlags = ACK;
        finSeq = null;
        mss = 536;
        remoteFinSeq = null;
        zeroWindowSent = false;
        windowLow = false;
        rttInitialized = false;
        // These start at 1000 clock units and are used until the first RTT sample replaces them.
        srtt = 1000;
        rttvar = 0;
        rto = 1000;
        retransmitDeadline = null;
        sentHead = null;
        sentTail = null;
        persistDeadline = null;

        sendBuffer.clear();
        receiveBuffer.reset(0);
    }

    /**
     * Prepares a connection that we initiate, in SYN_SENT. Outgoing packets go from the local
     * address and port to the remote address and port.
     */
    void openActive(ConnectionEntry newOwner, AddressFormatter local, int localPort, AddressFormatter remote, int remotePort, Object attachment, int iss) {
        owner = newOwner;
        active = true;
        this.localAddress = local;
        this.localPort = localPort & 0xFFFF;
        this.remoteAddress = remote;
        this.remotePort = remotePort & 0xFFFF;
        this.attachment = attachment;

        // Initialize for outgoing packets: source=local, dest=remote, source port from local, dest port from remote
        packetSource = local;
        localPortHi = (byte)(localPort >> 8);
        localPortLo = (byte) localPort;
        packetDest = remote;
        remotePortHi = (byte)(remotePort >> 8);
        remotePortLo = (byte) remotePort;
        pseudoHeaderSum = local.wordSum() + 20486 + remote.wordSum() + this.localPort + this.remotePort;

        this.state = TcpState.SYN_SENT;

        // Initialize sequence variables
        sndUna = iss;
        sndNxt = iss;
        inFlight = 0;
        remoteWindow = 0;
        synPending = 1;
        // There is no ACK flag until the peer's SYN arrives, so the first segment is a bare SYN.
        headerFlags = 0;
        finSeq = null;
        mss = 536;
        remoteFinSeq = null;
        zeroWindowSent = false;
        windowLow = false;
        rttInitialized = false;
        srtt = 1000;
        rttvar = 0;
        rto = 1000;
        retransmitDeadline = null;
        sentHead = null;
        sentTail = null;
        persistDeadline = null;

        sendBuffer.clear();
        receiveBuffer.reset(0);
    }

    /**
     * limit is the offset where the payload starts, after the header and options, and length is
     * the payload size. The fast path takes ESTABLISHED segments whose masked flags are ACK alone.
     * Their data must overlap the receive window [position, limit), or carry no data and sit
     * exactly at position. Sequence comparisons test the sign of a difference, so they still work
     * when the 32-bit numbers wrap.
     */
    void receive(byte[] buffer, int offset, int limit, int length) {
        // A segment that arrives after teardown only produces a logged stack trace; processing
        // then continues.
        if (owner == null) {
            System.err.println("WER RUFT DENN HIER NOCHMAL AUF???????? WAS'N SCHEISS!!!!!!!!!");
            new UtilException().printStackTrace();
        }
        // Extract sequence and acknowledgement from TCP header
        int seq = ((buffer[offset + 4] & 0xFF) << 24) + ((buffer[offset + 5] & 0xFF) << 16)
                + ((buffer[offset + 6] & 0xFF) << 8) + (buffer[offset + 7] & 0xFF);
        // Header fields are big-endian: sequence at bytes 4..7, acknowledgement at 8..11, flags at
        // 13.
        int ack = ((buffer[offset + 8] & 0xFF) << 24) + ((buffer[offset + 9] & 0xFF) << 16)
                + ((buffer[offset + 10] & 0xFF) << 8) + (buffer[offset + 11] & 0xFF);
        byte flags = buffer[offset + 13];
        
        // Handle fast path (ESTABLISHED with ACK only)
        if (state == TcpState.ESTABLISHED && (flags & 0x37) == ACK
            && ack - sndNxt <= 0 && (seq - receiveBuffer.getLimit() < 0
            && seq + length - receiveBuffer.getPosition() > 0
            || (length == 0 && seq == receiveBuffer.getPosition()))) {
            
            // Process received data
            if (length > 0) {
                // onReadable fires only when the buffer goes from empty to non-empty, so a reader
                // that has not drained it gets no repeat calls. A callback can end the connection,
                // for example through flush, which runs teardown and clears owner; that is why
                // owner is checked again and processing stops.
                boolean wasEmptyRead = receiveBuffer.isEmpty();
                receiveBuffer.reserve(buffer, limit, seq, length);
                if (wasEmptyRead && !receiveBuffer.isEmpty()) {
                    listener.onReadable();
                    if (owner == null) {
                        System.err.println("Hier ist es passiert 1:");
                        if (debugTrace == null) debugTrace = new Throwable(); debugTrace.printStackTrace();
                        return;
                    }
                }
            }
            
            // Process acknowledgment
            if (ack - sndUna >= 0) {
                // Acknowledged bytes leave the send buffer, and onWritable fires only when a full
                // buffer gains room. Example: sndUna 1000 and ack 1400 discard 400 bytes and lower
                // inFlight by 400.
                if (ack != sndUna) {
                    boolean wasFullWrite = sendBuffer.isFull();
                    sendBuffer.discard(ack - sndUna);
                    if (wasFullWrite && !sendBuffer.isFull()) {
                        listener.onWritable();
                        if (owner == null) {
                            System.err.println("Hier ist es passiert 2:");
                            if (debugTrace == null) debugTrace = new Throwable(); debugTrace.printStackTrace();
                            return;
                        }
                    }
                    inFlight -= ack - sndUna;
                    sndUna = ack;
                    
                    // Release acknowledged sequences
                    Sequence prevSeq = null;
                    // Walks past every queued segment that starts before ack. prevSeq ends on the
                    // newest segment passed, and its send time gives the RTT sample.
                    Sequence nextSeq = sentHead;
                    while (nextSeq != null && ack - nextSeq.low > 0) {
                        prevSeq = nextSeq;
                        nextSeq = nextSeq.next;
                    }
                    if (prevSeq != null) {
                        // Calculate RTT sample and update SRTT/RTO state
                        int rttSample = (int) manager.clock.now() - prevSeq.high;
                        if (rttInitialized) {
                            int error = rttSample - srtt;
                            srtt = srtt + (error >> 3);
                            int var = rttvar;
                            rttvar = (Math.abs(error) - rttvar + var) >> 2;
                        } else {
                            srtt = rttSample;
                            rttvar = rttSample >> 2;
                            rttInitialized = true;
                        }
                        rto = Math.min(Math.max(srtt + rttvar * 3, 100), 10000);

                        // The next deadline counts from the send time of the oldest segment still
                        // unacknowledged. All passed nodes are spliced onto the manager's free
                        // list seqNum in one step.
                        retransmitDeadline = (nextSeq == null) ? null : Integer.valueOf(rto + nextSeq.high);
                        prevSeq.next = manager.seqNum;
                        manager.seqNum = sentHead;
                        sentHead = nextSeq;
                        if (sentHead == null) {
                            sentTail = null;
                        }
                    } else if (sndUna == sndNxt) {
                        // No segment was passed but everything is acknowledged, so the retransmit
                        // timer stops.
                        retransmitDeadline = null;
                    }
                }
                
                // Update remote window
                if (seq - lastRecvSeq > 0 || (lastRecvSeq == seq && ack - lastWndSeq >= 0)) {
                    // The window is taken only from a newer segment, or from the same segment with
                    // an equal or later ack, so old reordered segments cannot change it.
                    remoteWindow = ((buffer[offset + 14] & 0xFF) << 8) + (buffer[offset + 15] & 0xFF);
                    lastRecvSeq = seq;
                    lastWndSeq = ack;
                    
                    // Handle persist timer
                    if ((remoteWindow == 0) != (persistDeadline != null)) {
                        // The persist timer follows a zero window. It starts with a backoff of
                        // 1500 and first fires 5000 units later, and it is dropped once the window
                        // opens.
                        if (persistDeadline == null) {
                            probeBackoff = 1500;
                            persistDeadline = (int) manager.clock.now() + 5000;
                        } else {
                            persistDeadline = null;
                        }
                    }
                }
            }
        }
        // Handle connection in SYN_SENT state
        else if (state == TcpState.SYN_SENT) {
            // Accepts a bare SYN, which is a simultaneous open, or a SYN+ACK whose ack covers our
            // SYN without passing sndNxt. Anything else goes to the rejection branch below.
            if ((flags & (SYN + ACK + RST)) == SYN 
                || ((flags & (SYN + ACK + RST)) == (SYN + ACK)
                && ack - sndUna > 0 && ack - sndNxt <= 0)) {
                
                // Process SYN in SYN_SENT
                headerFlags = ACK;
                receiveBuffer.reset(seq);
                ackSent = seq;
                // A FIN carried with the SYN comes after the SYN and the payload, hence seq + 1 +
                // length.
                if ((flags & FIN) != 0) {
                    remoteFinSeq = seq + 1 + length;
                }
                
                // Simultaneous open: the peer's SYN carries no ACK
                if ((flags & ACK) == 0) {
                    state = TcpState.SYN_RECEIVED;
                }
                else {
                    // Process acknowledgment
                    boolean wasFullAck = sendBuffer.isFull();
                    // Example: with iss 100, an ack of 101 covers only the SYN, so 101 - 100 - 1 =
                    // 0 buffer bytes are discarded.
                    sendBuffer.discard(ack - sndUna - synPending);
                    if (wasFullAck && !sendBuffer.isFull()) {
                        listener.onWritable();
                        if (owner == null) {
                            System.err.println("Hier ist es passiert 3:");
                            if (debugTrace == null) debugTrace = new Throwable(); debugTrace.printStackTrace();
                            return;
                        }
                    }
                    inFlight -= ack - sndUna - synPending;
                    sndUna = ack;
                    synPending = 0;
                    
                    // Update window
                    remoteWindow = ((buffer[offset + 14] & 0xFF) << 8) + (buffer[offset + 15] & 0xFF);
                    lastRecvSeq = seq;
                    lastWndSeq = ack;
                    
                    // Handle persist timer
                    if ((remoteWindow == 0) != (persistDeadline != null)) {
                        if (persistDeadline == null) {
                            probeBackoff = 1500;
                            persistDeadline = (int) manager.clock.now() + 5000;
                        } else {
                            persistDeadline = null;
                        }
                    }
                    
                    // Check if FIN was received
                    if (remoteFinSeq != null && length == 0) {
                        // A FIN with no data means the peer is already closing, so the application
                        // gets onCloseRequest instead of onStart.
                        state = TcpState.CLOSE_WAIT;
                        listener.onCloseRequest();
                        if (owner == null) {
                            System.err.println("Hier ist es passiert 4:");
                            if (debugTrace == null) debugTrace = new Throwable(); debugTrace.printStackTrace();
                            return;
                        }
                    } else {
                        state = TcpState.ESTABLISHED;
                        listener.onStart();
                        // onWritable follows onStart only if onStart left the connection open and
                        // the send buffer has room.
                        if (owner != null && !sendBuffer.isFull()) {
                            listener.onWritable();
                        }
                        if (owner == null) {
                            System.err.println("Hier ist es passiert 5:");
                            if (debugTrace == null) debugTrace = new Throwable(); debugTrace.printStackTrace();
                            return;
                        }
                    }
                    
                    // Release acknowledged sequences
                    Sequence prevSeq = null;
                    Sequence nextSeq = sentHead;
                    while (nextSeq != null && ack - nextSeq.low > 0) {
                        prevSeq = nextSeq;
                        nextSeq = nextSeq.next;
                    }
                    if (prevSeq != null) {
                        int rttSample = (int) manager.clock.now() - prevSeq.high;
                        if (rttInitialized) {
                            int error = rttSample - srtt;
                            srtt = srtt + (error >> 3);
                            int var = rttvar;
                            rttvar = (Math.abs(error) - rttvar + var) >> 2;
                        } else {
                            srtt = rttSample;
                            rttvar = rttSample >> 2;
                            rttInitialized = true;
                        }
                        rto = Math.min(Math.max(srtt + rttvar * 3, 100), 10000);

                        retransmitDeadline = (nextSeq == null) ? null : Integer.valueOf(rto + nextSeq.high);
                        prevSeq.next = manager.seqNum;
                        manager.seqNum = sentHead;
                        sentHead = nextSeq;
                        if (sentHead == null) {
                            sentTail = null;
                        }
                    } else if (sndUna == sndNxt) {
                        retransmitDeadline = null;
                    }
                }
                
                // Process received data
                if (length > 0) {
                    // The payload follows the SYN's sequence number, hence seq + 1. Here
                    // onReadable fires without any empty-to-non-empty check.
                    receiveBuffer.reserve(buffer, limit, seq + 1, length);
                    listener.onReadable();
                    if (owner == null) {
                        System.err.println("Hier ist es passiert 6:");
                        if (debugTrace == null) debugTrace = new Throwable(); debugTrace.printStackTrace();
                        return;
                    }
                }
                
                // Process TCP options
                int index = offset + 20;
                while (index < limit) {
                    switch(buffer[index]) {
                    case 0:
                        index = limit;
                        break;
                    case 1:
                        index += 1;
                        break;
                    case 2:
                        if (index + 3 < limit && buffer[index + 1] == 4) {
                            int peerMss = ((buffer[index + 2] & 0xFF) << 8) + (buffer[index + 3] & 0xFF);
                            // An MSS of zero is ignored and the previous value stays.
                            if (peerMss > 0) {
                                mss = peerMss;
                            }
                            index += 4;
                        }
                        else if (index + 1 < limit) {
                            index += Math.max(buffer[index + 1] & 0xFF, 2);
                        }
                        else {
                            index = limit;
                        }
                        break;
                    default:
                        if (index + 1 < limit) {
                            index += Math.max(buffer[index + 1] & 0xFF, 2);
                        }
                        else {
                            index = limit;
                        }
                        break;
                    }
                }
            }
            else {
                // Unacceptable segment while waiting for the peer's SYN
                if ((flags & RST) == 0) {
                    // A non-RST segment whose ACK lies outside (sndUna, sndNxt] gets a reply
                    // carrying that ack value. An RST counts only when its ACK lies inside that
                    // range, and then the connection ends with a listener event.
                    if ((flags & ACK) != 0 && (ack - sndUna <= 0 || ack - sndNxt > 0)) {
                        manager.packetQueue.enqueueAck(packetSource, (localPortHi & 0xFF) << 8 | (localPortLo & 0xFF),
                                packetDest, (remotePortHi & 0xFF) << 8 | (remotePortLo & 0xFF),
                                attachment, ack);
                    }
                } else if ((flags & ACK) != 0 && ack - sndUna > 0 && ack - sndNxt <= 0) {
                    teardown(false, true, false);
                }
            }
        }
        // Handle connection in other states (slow path)
        else {
            // SYN and FIN each take one sequence number, so segLen is the sequence space the
            // segment occupies.
            int numSyn = (flags & SYN) >> 1;
            int numFin = flags & FIN;
            int segLen = length + numSyn + numFin;
            
            // Trim start of segment
            int headDrop = (remoteFinSeq != null ? remoteFinSeq + 1 : receiveBuffer.getPosition()) - seq;
            // Drops what was already received, or what lies at or before the remote FIN. Example:
            // position 1000, seq 990 and 30 data bytes give headDrop 10, segLen 20 and seq 1000.
            // limit, the payload start, moves 10 bytes, less one for a SYN, which uses a sequence
            // number but no byte.
            if (headDrop > 0) {
                segLen -= headDrop;
                limit += headDrop - numSyn;
                numSyn = 0;
                seq += headDrop;
                // If nothing new is left, the FIN is old as well.
                if (segLen <= 0) {
                    numFin = 0;
                }
            }
            
            // Trim end of segment
            int tailDrop = seq + segLen - receiveBuffer.getLimit();
            if (tailDrop > 0) {
                segLen -= tailDrop;
                numFin = 0;
                if (segLen <= 0) {
                    numSyn = 0; numFin = 0;
                }
            }
            
            // Handle out-of-order segments
            if (segLen < 0) {
                // A negative segLen means the segment lies wholly outside the window. Setting
                // ackSent one below position makes available see an ACK due, so the current
                // acknowledgement is sent again. An RST segment gets no such reply.
                if ((flags & RST) == 0) {
                    ackSent = receiveBuffer.getPosition() - 1;
                }
            }
            // Handle RST flag
            else if ((flags & RST) != 0) {
                // An RST in SYN_RECEIVED notifies the listener only for active connections, which
                // reach that state through a simultaneous open. The other listed states always
                // notify.
                switch(state) {
                case SYN_RECEIVED:
                    teardown(false, active, false);
                    break;
                case ESTABLISHED:
                case FIN_WAIT_1:
                case FIN_WAIT_2:
                case CLOSE_WAIT:
                    teardown(false, true, false);
                    break;
                case CLOSING:
                case LAST_ACK:
                    teardown(false, true, false);
                    break;
                default:
                    break;
                }
            }
            // Handle SYN flag
            else if (numSyn > 0) {
                // A SYN inside the window ends the connection after a reply is queued. The reply
                // carries the segment's ack, or, without ACK, the sequence number re-read from the
                // header, because seq may have been trimmed above.
                if ((flags & ACK) != 0) {
                    manager.packetQueue.enqueueAck(packetSource, (localPortHi & 0xFF) << 8 | (localPortLo & 0xFF),
                            packetDest, (remotePortHi & 0xFF) << 8 | (remotePortLo & 0xFF),
                            attachment, ack);
                }
                else {
                    manager.packetQueue.enqueueData(packetSource, (localPortHi & 0xFF) << 8 | (localPortLo & 0xFF),
                            packetDest, (remotePortHi & 0xFF) << 8 | (remotePortLo & 0xFF),
                            attachment, ((buffer[offset + 4] & 0xFF) << 24) + ((buffer[offset + 5] & 0xFF) << 16)
                                    + ((buffer[offset + 6] & 0xFF) << 8) + (buffer[offset + 7] & 0xFF),
                            length + ((flags & SYN) >> 1) + (flags & FIN));
                }
                teardown(false, true, false);
            }
            // Handle ACK flag
            else if ((flags & ACK) != 0) {
                // Handle connections in SYN_RECEIVED state
                if (state == TcpState.SYN_RECEIVED) {
                    // The ACK must cover our SYN. If it does not, a reply carrying that ack is
                    // queued and the segment is dropped.
                    if (ack - sndUna <= 0 || ack - sndNxt > 0) {
                        manager.packetQueue.enqueueAck(packetSource, (localPortHi & 0xFF) << 8 | (localPortLo & 0xFF),
                                packetDest, (remotePortHi & 0xFF) << 8 | (remotePortLo & 0xFF),
                                attachment, ack);
                        return;
                    }
                    // Set one below seq so the window check further down treats this segment as
                    // newer and takes its window.
                    lastRecvSeq = seq - 1;
                    // A FIN stored during the handshake, with nothing buffered, goes straight to
                    // CLOSE_WAIT.
                    if (remoteFinSeq != null && receiveBuffer.isEmpty()) {
                        state = TcpState.CLOSE_WAIT;
                        listener.onCloseRequest();
                        if (owner == null) {
                            System.err.println("Hier ist es passiert 7:");
                            if (debugTrace == null) debugTrace = new Throwable(); debugTrace.printStackTrace();
                            return;
                        }
                    } else {
                        state = TcpState.ESTABLISHED;
                        listener.onStart();
                        if (owner != null && !sendBuffer.isFull()) {
                            listener.onWritable();
                        }
                        if (owner == null) {
                            System.err.println("Hier ist es passiert 8:");
                            if (debugTrace == null) debugTrace = new Throwable(); debugTrace.printStackTrace();
                            return;
                        }
                    }
                }
                
                // Handle connections in "established" states
                if (state == TcpState.ESTABLISHED || state == TcpState.FIN_WAIT_1 || state == TcpState.FIN_WAIT_2 || state == TcpState.CLOSE_WAIT || state == TcpState.CLOSING) {
                    // Handle acknowledgment out of range
                    if (ack - sndNxt > 0) {
                        // An ACK for data never sent is dropped, after forcing a fresh ACK of our
                        // own through ackSent.
                        ackSent = receiveBuffer.getPosition() - 1;
                        return;
                    }
                    
                    // Process valid acknowledgment
                    if (ack - sndUna >= 0) {
                        if (ack != sndUna) {
                            // Turns the sequence delta into buffer bytes by removing our SYN and,
                            // when this ack covers it, our FIN. Example: sndUna 600, finSeq 700
                            // and ack 701 give 101 - 0 - 1 = 100 bytes.
                            int numData = ack - sndUna - synPending - ((finSeq != null && finSeq + 1 == ack) ? 1 : 0);
                            boolean wasFullData = sendBuffer.isFull();
                            sendBuffer.discard(numData);
                            if (wasFullData && !sendBuffer.isFull()) {
                                listener.onWritable();
                                if (owner == null) {
                                    System.err.println("Hier ist es passiert 9:");
                                    if (debugTrace == null) debugTrace = new Throwable(); debugTrace.printStackTrace();
                                    return;
                                }
                            }
                            inFlight -= numData;
                            sndUna = ack;
                            synPending = 0;
                            
                            // Release acknowledged sequences
                            Sequence prevSeq = null;
                            Sequence nextSeq = sentHead;
                            while (nextSeq != null && ack - nextSeq.low > 0) {
                                prevSeq = nextSeq;
                                nextSeq = nextSeq.next;
                            }
                            if (prevSeq != null) {
                                int rttSample = (int) manager.clock.now() - prevSeq.high;
                                if (rttInitialized) {
                                    int error = rttSample - srtt;
                                    srtt = srtt + (error >> 3);
                                    int var = rttvar;
                                    rttvar = (Math.abs(error) - rttvar + var) >> 2;
                                } else {
                                    srtt = rttSample;
                                    rttvar = rttSample >> 2;
                                    rttInitialized = true;
                                }
                                rto = Math.min(Math.max(srtt + rttvar * 3, 100), 10000);

                                retransmitDeadline = (nextSeq == null) ? null : Integer.valueOf(rto + nextSeq.high);
                                prevSeq.next = manager.seqNum;
                                manager.seqNum = sentHead;
                                sentHead = nextSeq;
                                if (sentHead == null) {
                                    sentTail = null;
                                }
                            } else if (sndUna == sndNxt) {
                                retransmitDeadline = null;
                            }
                        }
                        
                        // Update window
                        if (lastRecvSeq - seq < 0 || (lastRecvSeq == seq && lastWndSeq - ack <= 0)) {
                            // Same freshness rule as the fast path: only a newer segment, or the
                            // same one with an equal or later ack, may update the window.
                            remoteWindow = ((buffer[offset + 14] & 0xFF) << 8) + (buffer[offset + 15] & 0xFF);
                            lastRecvSeq = seq;
                            lastWndSeq = ack;
                            
                            if ((remoteWindow == 0) != (persistDeadline != null)) {
                                if (persistDeadline == null) {
                                    probeBackoff = 1500;
                                    persistDeadline = (int) manager.clock.now() + 5000;
                                } else {
                                    persistDeadline = null;
                                }
                            }
                        }
                    }
                }
                
                // Handle transitions on acknowledging FIN
                if (finSeq != null && ack - finSeq > 0) {
                    // Once our FIN is acknowledged, FIN_WAIT_1 goes on to wait for the peer's FIN.
                    // CLOSING has already seen that FIN, so it queues the final ACK before
                    // teardown. LAST_ACK ends at once and skips the rest of the segment.
                    switch(state) {
                    case FIN_WAIT_1:
                        state = TcpState.FIN_WAIT_2;
                        break;
                    case CLOSING:
                        manager.packetQueue.enqueueDataAck(packetSource, (localPortHi & 0xFF) << 8 | (localPortLo & 0xFF),
                                packetDest, (remotePortHi & 0xFF) << 8 | (remotePortLo & 0xFF),
                                attachment, sndNxt, remoteFinSeq + 1);
                        teardown(true, true, true);
                        break;
                    case LAST_ACK:
                        teardown(true, true, false);
                        return;
                    default:
                        break;
                    }
                }
                
                // Process data segments
                if ((state == TcpState.ESTABLISHED || state == TcpState.FIN_WAIT_1 || state == TcpState.FIN_WAIT_2) && segLen - numFin - numSyn > 0) {
                    // Only these states still accept data. segLen - numFin - numSyn is the number
                    // of payload bytes left after trimming.
                    boolean wasEmptySlow = receiveBuffer.isEmpty();
                    receiveBuffer.reserve(buffer, limit, seq, segLen - numFin - numSyn);
                    if (wasEmptySlow && !receiveBuffer.isEmpty()) {
                        listener.onReadable();
                        if (owner == null) {
                            System.err.println("Hier ist es passiert 10:");
                            if (debugTrace == null) debugTrace = new Throwable(); debugTrace.printStackTrace();
                            return;
                        }
                    }
                }
                
                // Handle FIN flag
                if (numFin > 0) {
                    // The FIN is the last sequence number of the trimmed segment. In ESTABLISHED,
                    // onCloseRequest waits while data is still buffered; getWindow fires it once
                    // the buffer empties.
                    remoteFinSeq = seq + segLen - 1;
                    switch(state) {
                    case SYN_RECEIVED:
                    case ESTABLISHED:
                        state = TcpState.CLOSE_WAIT;
                        if (receiveBuffer.isEmpty()) {
                            listener.onCloseRequest();
                            if (owner == null) {
                                System.err.println("Hier ist es passiert 11:");
                                if (debugTrace == null) debugTrace = new Throwable(); debugTrace.printStackTrace();
                                return;
                            }
                        }
                        break;
                    case FIN_WAIT_1:
                        state = TcpState.CLOSING;
                        break;
                    case FIN_WAIT_2:
                        // The final ACK for the peer's FIN is queued directly because teardown
                        // follows, and available does nothing once owner is cleared.
                        manager.packetQueue.enqueueDataAck(packetSource, (localPortHi & 0xFF) << 8 | (localPortLo & 0xFF),
                                packetDest, (remotePortHi & 0xFF) << 8 | (remotePortLo & 0xFF),
                                attachment, sndNxt, remoteFinSeq + 1);
                        teardown(true, true, true);
                        break;
                    default:
                        break;
                    }
                }
                
                // Payload that arrived but was trimmed away entirely still forces an ACK, so the
                // peer learns the current position.
                if (length > 0 && segLen - numFin - numSyn == 0) {
                    ackSent = receiveBuffer.getPosition() - 1;
                }
            }
        }
    }

    /**
     * Only the first call acts, since it clears owner. The outstanding Sequence list goes back to
     * the manager's free list, and the manager receives the final send sequence and the remote
     * FIN. The listener hears shutdown(finished) when fireEvent is set. finished is true only on
     * the FIN-acknowledged and FIN_WAIT_2 paths.
     */
    private void teardown(boolean finished, boolean fireEvent, boolean freeForValidation) {
        if (owner != null) {
            debugTrace = new Throwable();
            if (sentTail != null) {
                sentTail.next = manager.seqNum;
                manager.seqNum = sentHead;
            }
            manager.release(owner, sndNxt, remoteFinSeq, freeForValidation, false);
            owner = null;
            if (fireEvent) {
                listener.shutdown(finished);
            }
        }
    }

    @Override
    public void shutdown() {
        // Puts finSeq after every byte already queued: sndNxt plus the bytes not yet sent.
        // Example: sndNxt 500 with 300 buffered and 100 in flight gives 700. If the SYN has not
        // gone out yet, it takes one more number. buildSegment sets FIN when a segment ends
        // exactly there.
        finSeq = sndNxt + sendBuffer.getSize() - inFlight;
        if (synPending == 1 && sndNxt == sndUna) {
            finSeq++;
        }
        if (state == TcpState.CLOSE_WAIT) {
            state = TcpState.LAST_ACK;
        } else {
            state = TcpState.FIN_WAIT_1;
        }
    }

    /**
     * In the listed states, queues a segment carrying sndNxt through enqueueAck. In every state it
     * then tears down with a listener event, unless teardown already ran.
     */
    @Override
    public void flush() {
        if (state == TcpState.SYN_RECEIVED || state == TcpState.ESTABLISHED
                || state == TcpState.FIN_WAIT_1 || state == TcpState.FIN_WAIT_2
                || state == TcpState.CLOSE_WAIT) {
            manager.packetQueue.enqueueAck(packetSource, (localPortHi & 0xFF) << 8 | (localPortLo & 0xFF),
                    packetDest, (remotePortHi & 0xFF) << 8 | (remotePortLo & 0xFF),
                    attachment, sndNxt);
        }
        teardown(false, true, false);
    }

    public AddressFormatter getLocalAddress() {
        return localAddress;
    }

    public int getLocalPort() {
        return localPort;
    }

    public AddressFormatter getRemoteAddress() {
        return remoteAddress;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public Object getAttachment() {
        return attachment;
    }

    /**
     * The checks run in priority order and the first hit decides: a pending ACK, sendable data,
     * the SYN, the FIN, a window update, then the timers. Data goes only while the remote window
     * has room, and only if nothing is outstanding or at least one mss of unsent data is queued.
     * This holds back small segments.
     */
    @Override
    public final boolean available() {
        // Check if we need to send anything
        boolean result = false;
        if (owner == null) {
            System.err.println("WARNING: Aborted TCP Connection not removed from packet queue!");
        }
        else {
            // Check if an acknowledgement is due
            if (ackSent != (remoteFinSeq != null ? remoteFinSeq + 1 : receiveBuffer.getPosition())) {
                // The expected number counts the remote FIN as one, so an ACK is also due just
                // after the FIN arrives.
                result = true;
            }
            // Check if there's data to send
            else if (sendBuffer.getSize() > inFlight && sndUna + remoteWindow - sndNxt > 0
                && (sndUna == sndNxt || sendBuffer.getSize() - inFlight >= mss)) {
                result = true;
            }
            // Check if there's a SYN to send
            else if (synPending > 0 && sndNxt == sndUna) {
                // The SYN is due only while nothing has been sent yet.
                result = true;
            }
            // Check if there's a FIN to send
            else if (finSeq != null && sndNxt - finSeq <= 0 && sndUna + remoteWindow - sndNxt > 0) {
                // The FIN has not been sent while sndNxt is at or before finSeq, and it also needs
                // window room.
                result = true;
            }
            // Check if there's a window update to send
            else if (windowLow && receiveBuffer.getSpace() >= manager.maxSegment) {
                // After a small window was advertised, the peer is told again once at least
                // maxSegment bytes are free.
                result = true;
            }
            // Check timers
            else {
                // Deadlines are compared by the sign of the difference, so the int clock may wrap.
                int now = (int) manager.clock.now();
                // Check persist timer
                if (persistDeadline != null && !sendBuffer.isEmpty() && now - persistDeadline >= 0) {
                    result = true;
                }
                // Then check retransmit timer
                else if (retransmitDeadline != null && now - retransmitDeadline >= 0) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Writes one TCP segment, from the header on, at buffer[offset] and returns its total length.
     * A due retransmission takes priority and returns at once. Otherwise new data, a persist
     * probe, a bare ACK, a SYN or a FIN is built from sndNxt.
     */
    @Override
    public final int read(byte[] buffer, int offset, int limit) {
        int result = 0;
        if (owner == null) {
            System.err.println("WARNING: Aborted TCP Connection not removed from packet queue and needsToSend==false ignored!");
        }
        else {
            // Initialize header
            int packetSize = Math.min(limit, mss + 20);
            
            // Handle retransmission
            if (retransmitDeadline != null) {
                // Resends from sndUna, reading the send buffer from offset 0. The whole
                // outstanding list goes back to the pool, so no RTT sample is taken from a
                // retransmitted segment.
                int now = (int) manager.clock.now();
                if (now - retransmitDeadline >= 0) {
                    int len = buildSegment(buffer, offset, sndUna, 0, packetSize - 20, 0);
                    if (sentTail != null) {
                        sentTail.next = manager.seqNum;
                        manager.seqNum = sentHead;
                        sentHead = null;
                        sentTail = null;
                    }
                    // Exponential backoff on retransmit
                    srtt = Math.min(srtt << 1, 10000);
                    rto = Math.min(Math.max(srtt + rttvar * 3, 100), 10000);
                    retransmitDeadline = rto + now;
                    // len already includes the 4 option bytes when a SYN is resent, so len + 20 is
                    // the full segment size.
                    return len + 20;
                }
            }
            
            // Handle persist timer
            int persistProbe;
            int now;
            // The backoff doubles up to 60000, and the next deadline is at least 5000 away.
            // Example: 1500 becomes 3000 with a deadline of now + 5000, then 6000 with now + 6000.
            // minSize 1 makes buildSegment send one byte despite the zero window.
            if (persistDeadline != null && !sendBuffer.isEmpty() && (now = (int) manager.clock.now()) - persistDeadline >= 0) {
                probeBackoff = Math.min(probeBackoff * 2, 60000);
                persistDeadline = now + Math.max(probeBackoff, 5000);
                persistProbe = 1;
            } else {
                persistProbe = 0;
            }

            result = buildSegment(buffer, offset, sndNxt, inFlight, packetSize - 20, persistProbe);
            // A data offset byte of 96 marks a 24-byte header with the MSS option, whose 4 bytes
            // buildSegment counted as payload. They are subtracted so result counts data bytes
            // only.
            if (buffer[offset + 12] == 96) {
                result -= 4;
            }

            // SYN and FIN each add one sequence number, so numSeq is how far sndNxt moves.
            int numData = result + ((buffer[offset + 13] & SYN) >> 1);
            int numSeq = numData + (buffer[offset + 13] & FIN);

            // Move data to retransmission queue if this packet contains data/SYN/FIN
            // A lone persist probe byte is not queued for retransmission
            if (numSeq > persistProbe) {
                // A node is reused from the manager's free list when one exists. Its send time is
                // later turned into an RTT sample. The timer starts only if none is running, so it
                // always times the oldest outstanding segment.
                Sequence seq;
                if (manager.seqNum == null) {
                    seq = new Sequence();
                }
                else {
                    seq = manager.seqNum;
                    manager.seqNum = seq.next;
                }
                seq.low = sndNxt;
                seq.high = (int) manager.clock.now(); // send time for RTT
                seq.next = null;
                if (sentTail == null) {
                    sentHead = seq;
                } else {
                    sentTail.next = seq;
                }
                sentTail = seq;
                if (retransmitDeadline == null) {
                    retransmitDeadline = (int) manager.clock.now() + rto;
                }
                sndNxt += numSeq;
                // inFlight counts data bytes only, never SYN or FIN.
                inFlight += result;
            }

            // Add the TCP header length to the returned size
            if (buffer[offset + 12] == 96) {
                // 24 for a header with the MSS option, otherwise 20.
                result += 20 + 4;
            }
            else {
                result += 20;
            }
        }
        return result;
    }

    // Construct a TCP segment at buffer[offset..] starting from TCP header.
    // seq:        TCP sequence number of the first byte in this segment
    // offsetOfSeq: offset in sendBuffer of the first payload byte (inFlight for new data, 0 for retransmit)
    // maxSize:    maximum payload length
    // minSize:    minimum payload for window-probe path (0 = normal; 1 = zero-window probe)
    // Returns the payload length written, including the MSS option when a SYN is sent.
    private int buildSegment(byte[] buffer, int offset, int seq, int offsetOfSeq, int maxSize, int minSize) {
        // A SYN goes on a segment that starts at sndUna while it is unacknowledged. The payload
        // then shifts 4 bytes to leave room for the MSS option.
        int synFlag = (synPending == 1 && seq == sndUna) ? 1 : 0;
        if (synFlag > 0) {
            offset += 4;
            maxSize -= 4;
        }

        // The payload is limited by the remaining remote window, less one for a SYN, but never
        // below minSize. Example: sndUna 1000, window 500 and seq 1200 allow 300 bytes, capped by
        // maxSize.
        int length = Math.min(maxSize, Math.max(sndUna + remoteWindow - seq - synFlag, minSize));
        // The header length field and the checksum both use the count that readInto reports.
        int payloadLen = sendBuffer.readInto(offsetOfSeq, length, buffer, offset + 20);

        byte tcpFlags = (byte)(headerFlags | synFlag * SYN);
        // FIN is set only when this segment ends exactly at finSeq and the window has room for it.
        if (finSeq != null && seq + payloadLen + synFlag == finSeq && sndUna + remoteWindow - finSeq > 0) {
            tcpFlags |= FIN;
        }

        // Acknowledges up to position, plus one when the remote FIN sits exactly there.
        int ack = receiveBuffer.getPosition() + (remoteFinSeq != null && remoteFinSeq == receiveBuffer.getPosition() ? 1 : 0);
        int window = Math.min(receiveBuffer.getSpace(), 65535);
        // Once a zero window has been advertised, it stays zero until at least maxSegment bytes
        // are free. Example: with maxSegment 1460, 800 free bytes still advertise 0.
        if (zeroWindowSent && window < manager.maxSegment) {
            window = 0;
        }
        zeroWindowSent = (window == 0);
        windowLow = (window < manager.maxSegment);

        // Calculate checksum
        int sum = (0xFFFF & window) + (pseudoHeaderSum + (payloadLen + 20 & 0xFFFF) + (seq >>> 16 & 0xFFFF) + (0xFFFF & seq) + (ack >>> 16 & 0xFFFF) + (0xFFFF & ack) + (tcpFlags & 0xFF));
        // Payload words are summed from the end, two bytes per step. An odd last byte is added as
        // a high byte; when the length is even, that term is multiplied by zero.
        int start = offset + 20; // first payload byte
        int index = start + (0xFFFE & payloadLen);
        while (index > start) {
            sum += (buffer[--index] & 0xFF) + ((buffer[--index] & 0xFF) << 8);
        }
        sum += (payloadLen & 1) * ((buffer[start + payloadLen - 1] & 0xFF) << 8);

        if (synFlag > 0) {
            // MSS option word, 4 more length bytes and the larger data offset
            sum += (manager.maxSegment & 0xFFFF) + 4616;
            // Both branches move the header start back to the caller's offset: start - 24 with the
            // option, start - 20 without.
            offset = start - 24;
            payloadLen += 4;
            buffer[offset + 12] = 96;

            // Insert MSS option
            buffer[offset + 20] = 2;
            buffer[offset + 21] = 4;
            buffer[offset + 22] = (byte)(manager.maxSegment >>> 8);
            buffer[offset + 23] = (byte) manager.maxSegment;
        } else {
            offset = start - 20;
            buffer[offset + 12] = 80;
        }

        // Carries are folded twice because one fold can itself carry; the result is then inverted
        // in 16 bits.
        sum = (sum >> 16) + (0xFFFF & sum);
        int checksum = (sum >> 16) + (0xFFFF & sum) ^ 0xFFFF;

        // Header bytes are written after the checksum, which is why their values were summed
        // separately above. The urgent pointer stays zero.
        buffer[offset] = localPortHi;
        buffer[offset + 1] = localPortLo;
        buffer[offset + 2] = remotePortHi;
        buffer[offset + 3] = remotePortLo;
        buffer[offset + 4] = (byte)(seq >>> 24);
        buffer[offset + 5] = (byte)(seq >>> 16);
        buffer[offset + 6] = (byte)(seq >>> 8);
        buffer[offset + 7] = (byte) seq;
        buffer[offset + 8] = (byte)(ack >>> 24);
        buffer[offset + 9] = (byte)(ack >>> 16);
        buffer[offset + 10] = (byte)(ack >>> 8);
        buffer[offset + 11] = (byte) ack;
        buffer[offset + 13] = tcpFlags;
        buffer[offset + 14] = (byte)(window >>> 8);
        buffer[offset + 15] = (byte) window;
        buffer[offset + 16] = (byte)(checksum >>> 8);
        buffer[offset + 17] = (byte) checksum;
        buffer[offset + 18] = 0;
        buffer[offset + 19] = 0;

        // Recording the ack here lets available see that no separate ACK is pending.
        ackSent = ack;
        return payloadLen;
    }

    /**
     * 6 is the IP protocol number of TCP.
     */
    @Override
    public final byte getType() {
        return 6;
    }

    /**
     * Returns the counter's current value and increments it on every call.
     */
    @Override
    public final int getStart() {
        return idCounter++;
    }

    public final AddressFormatter getSourcePacket() {
        return packetSource;
    }

    public final AddressFormatter getDestPacket() {
        return packetDest;
    }

    @Override
    public final Object getKey() {
        return attachment;
    }

    @Override
    public final int getEnd() {
        return 0;
    }

    @Override
    public final boolean isValid() {
        return false;
    }

    @Override
    public final int getState() {
        return 128 * 1024;
    }

    /**
     * True exactly when the receive buffer holds no data.
     */
    @Override
    public final boolean isConnected() {
        return receiveBuffer.isEmpty();
    }

    /**
     * null signals end of stream: the remote FIN has arrived and all data has been consumed.
     */
    @Override
    public ByteBuffer getReadBuffer() {
        return remoteFinSeq != null && receiveBuffer.getSize() == 0 ? null : receiveBuffer.asByteBuffer();
    }

    /**
     * Returns -1 once the FIN has arrived and the buffer is empty, and otherwise the result of
     * consume. Consuming the last bytes after a FIN fires the onCloseRequest that receive held
     * back.
     */
    @Override
    public int getWindow() {
        int result;
        if (remoteFinSeq != null) {
            if (receiveBuffer.getSize() == 0) {
                result = -1;
            } else {
                result = receiveBuffer.consume();
                if (receiveBuffer.getSize() == 0) {
                    listener.onCloseRequest();
                }
            }
        } else {
            result = receiveBuffer.consume();
        }
        return result;
    }

    @Override
    public final int getMss() {
        return 128 * 1024;
    }

    /**
     * True after shutdown or while the send buffer is full.
     */
    @Override
    public final boolean isFinished() {
        return finSeq != null || sendBuffer.isFull();
    }

    /**
     * null after shutdown, so no more data can be written.
     */
    @Override
    public ByteBuffer getWriteBuffer() {
        return finSeq != null ? null : sendBuffer.asByteBuffer();
    }

    /**
     * -1 after shutdown, otherwise whatever commit on the send buffer returns.
     */
    @Override
    public int getAvailable() {
        return finSeq != null ? -1 : sendBuffer.commit();
    }
}
