package frame.packet;

import app.buffer2.ConnectionManager;
import app.event.Transferor;
import app.window.ChunkInfo;
import frame.ip.Frame;
import frame.ip.FrameType;
import frame.session.SessionFrame;
import frame.session.SessionType;
import net.prinemex.Address;
import timing2.Clock;

/**
 * An IPv4 frame, protocol code 0x21. Its header fields and body come from the packet queue.
 */
public class CombinedFrame extends ConnectionManager implements Frame, SessionFrame, ChunkInfo {

    private final ChunkInfo delegate;

    /* (non-Javadoc)
     * @see app.window.ChunkInfo#getValue()
     */
    @Override
    public Object getValue() {
        // Returns the queue's value, the same object getSource returns.
        return getSource();
    }

    /* (non-Javadoc)
     * @see app.window.ChunkInfo#getOwner()
     */
    @Override
    public Object getOwner() {
        // Returns the queue's owner, the same object getDestination returns.
        return getDestination();
    }

    /**
     * @param proxy
     */
    public CombinedFrame(Clock clock, Transferor proxy, int MTU) {
        // The 20 subtracted from MTU matches the header size the encoders write. E.g. MTU 1500
        // gives 1480.
        super(proxy, clock, false, (MTU-20), false);
        // All ChunkInfo calls forward to this queue, except the type and code getters.
        delegate = getPacketQueue();
    }
    
    /* (non-Javadoc)
     * @see frame.ip.Frame#getType3()
     */
    @Override
    public FrameType getType3() {
        return FrameType.IPv4;
    }

    /* (non-Javadoc)
     * @see frame.ip.Frame#getCode()
     */
    @Override
    public int getCode() {
        return 0x21;
    }
    
    /**
     * Always IPv4
     */
    @Override
    public SessionType getType2() {
        return SessionType.IPv4;
    }

    /* (non-Javadoc)
     * @see app.window.ChunkInfo#available()
     */
    @Override
    public boolean available() {
        return delegate.available();
    }

    /* (non-Javadoc)
     * @see app.window.ChunkInfo#read(byte[], int, int)
     */
    @Override
    public int read(byte[] buffer, int posn, int buffSize) {
        return delegate.read(buffer, posn, buffSize);
    }

    /* (non-Javadoc)
     * @see app.window.ChunkInfo#getType()
     */
    @Override
    public byte getType() {
        return delegate.getType();
    }

    /* (non-Javadoc)
     * @see app.window.ChunkInfo#getStart()
     */
    @Override
    public int getStart() {
        return delegate.getStart();
    }

    /**
     * Throws ClassCastException if the queue's owner is not an Address.
     */
    public Address getDestination() { return (Address) delegate.getOwner(); }

    /**
     * Throws ClassCastException if the queue's value is not an Address.
     */
    public Address getSource() { return (Address) delegate.getValue(); }

    /* (non-Javadoc)
     * @see app.window.ChunkInfo#getKey()
     */
    @Override
    public Object getKey() {
        return delegate.getKey();
    }

    /* (non-Javadoc)
     * @see app.window.ChunkInfo#getEnd()
     */
    @Override
    public int getEnd() {
        return delegate.getEnd();
    }

    /* (non-Javadoc)
     * @see app.window.ChunkInfo#isValid()
     */
    @Override
    public boolean isValid() { return delegate.isValid(); }
}
