package app.buffer2;

import app.event.SessionFactory;
import app.event.SessionListener;
import net.prinemex.AddressFormatter;

/**
 * Holds an incoming connection from its first SYN until it is
 * accepted through createBuffer or reset.
 */
class SenderTimer implements SessionFactory {

    private final ConnectionManager owner;

    private ConnectionEntry pending;

    TcpConnection timer;

    SenderTimer nextFree;

    /** Default constructor for the listener. */
    public SenderTimer(ConnectionManager owner) {
        this.owner = owner;
        nextFree = null;
        timer = null;
    }

    /**
     * Opens the given timer passively for the given entry.
     *
     * @param entry The entry for the connection.
     * @param timer The timer for the connection.
     */
    void start(ConnectionEntry entry, TcpConnection timer, AddressFormatter src, int srcPort, AddressFormatter dst,
            int dstPort, Object att) {
        pending = entry;
        this.timer = timer;
        // The initial send sequence lies 2^24 to 2^25 - 1 ahead of entry.seq: 0x1000000 plus a
        // random 24-bit value.
        timer.openPassive(entry,src,srcPort,dst,dstPort,att,entry.seq + 0x1000000 + (ConnectionManager.random.nextInt() & 0xFFFFFF));
    }

    /**
     * Drops the pending connection. If a connection was prepared, a reset
     * is queued for the remote side and the entry is released.
     */
    @Override
    public void reset() {
        if (pending != null) {
            if (timer == null) {
                owner.recycleSender(this);
                pending = null;
            } else {
                // The queued segment acknowledges the receive position, or one further when the
                // peer's FIN was seen, so it covers everything the peer sent.
                owner.packetQueue.enqueueData(timer.getRemoteAddress(), timer.getRemotePort(), timer.getLocalAddress(),
                        timer.getLocalPort(), timer.getAttachment(), timer.receiveBuffer.getPosition(),
                        timer.remoteFinSeq != null ? 1 : 0);
                owner.release(pending, pending.seq, null, false, false);
                pending = null;
            }
        }
    }

    /**
     * Create a TcpChannel from this sender and the given sessionlistener.
     * @param notifier The notifier to inform events.
     * @return A TcpChannel for this sender, or null if there is none.
     */
    @Override
    public TcpChannel createBuffer(SessionListener notifier) {
        TcpChannel ret = null;
        if (timer == null) {
            notifier.shutdown(false);
            owner.recycleSender(this);
            pending = null;
        } else {
            // Marked active on acceptance, because a later RST in SYN_RECEIVED notifies the
            // listener only when active is set.
            timer.active = true;
            pending.timer = timer;
            pending.sender = null;
            owner.recycleSender(this);
            pending = null;
            timer.listener = notifier;
            // A FIN that arrived before acceptance, with no data left, gets no later
            // onCloseRequest from getWindow, so it is raised here.
            if (null != timer.remoteFinSeq) {
                if (timer.receiveBuffer.isEmpty())
                    notifier.onCloseRequest();
            }
            ret = timer;
        }
        return ret;
    }

    /**
     * Takes sequence number, window, data, FIN and the MSS option from a SYN segment.
     */
    void handleSegment(byte[] data,int offset,int pos, int length){
      int seq2 = ((data[offset+4] & 0xFF) << 24) + ((data[offset+5] & 0xFF) << 16) + ((data[offset+6] & 0xFF) << 8)
          + (data[offset+7] & 0xFF);
      byte flags = data[offset+13];
      // reset puts the position at seq2 + 1, past the SYN. ackSent stays at seq2, so available()
      // sees an acknowledgement due.
      timer.receiveBuffer.reset(seq2);
      timer.ackSent = seq2;
      timer.remoteWindow = owner.enabled ? 256*(data[offset+14] & 0xFF) + (data[offset+15] & 0xFF) : 0;
      // One below the SYN, so the next segment's window is accepted.
      timer.lastRecvSeq = seq2-1;
      if (length > 0)
          timer.receiveBuffer.reserve(data,pos,seq2+1,length);
      if ((flags & 1) != 0)
         timer.remoteFinSeq = (++seq2) + length;
      // Options run from offset+20 up to pos. Parsing stops at end-of-list or at a malformed
      // entry; a length below 2 would never advance.
      for (int i = offset + 20; i < pos;) {
          if (data[i] == 2) {
              if (i + 4 > pos || data[i+1] != 4)
                  break;
              timer.mss = (0xFF & data[i+2])*256 + (0xFF & data[i+3]);
              i += 4;
          } else if (data[i] == 0)
               break;
          else if (data[i] == 1)
               i++;
          else {
              if (i + 1 >= pos)
                  break;
              int len =  (data[i+1] & 0xFF);
              if (len < 2)
                  break;
              i += len;
          }
      }
    }

    /**
     * Handles a further segment for the pending connection.
     */
    void handleAck(byte[] data,int offset,int pos,int length) {
       byte flags = data[offset+13];
       // SYN set with ACK and RST clear: a repeated SYN re-initialises from its values.
       if ((flags & 22) == 2)
          handleSegment(data,offset,pos,length); // SYN without ACK or RST
       else {
          // Despite its name, ack holds the sequence field (bytes 4-7).
          int ack = ((data[offset+4] & 0xFF) << 24) + ((data[offset+5] & 0xFF) << 16)
                + ((data[offset+6] & 0xFF) << 8) + (data[offset+7] & 0xFF);
          if ((flags & 4) != 0 && ack - timer.ackSent >= 0 && ack - timer.receiveBuffer.getPosition() <= 0) {
             //rst received within window
             owner.release(pending,pending.seq,null,false,true);
             pending = null;
          } else if ((flags & 20) != 16) { // not a plain ACK
             // Reached by segments without ACK and by an RST outside the accepted range. They are
             // answered with enqueueAck using the segment's acknowledgement number. Plain ACKs
             // leave the connection pending.
             int ack2 = ((data[offset+8] & 0xFF) << 24) + ((data[offset+9] & 0xFF) << 16)
                   + ((data[offset+10] & 0xFF) << 8) + (data[offset+11] & 0xFF);
             this.owner.packetQueue.enqueueAck(timer.getRemoteAddress(),timer.getRemotePort(),
                   timer.getLocalAddress(),timer.getLocalPort(),timer.getAttachment(), ack2);
          }
       }
    }

}
