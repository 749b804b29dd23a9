package app.link;

import java.util.concurrent.atomic.AtomicLong;
import net.prinemex.Address;

/**
 * One flow through a tunnel as the stats page lists it. The page pauses or
 * resumes it with {@link #onDone(boolean)} and ends it with {@link #nextId()}.
 */
public abstract class Timeout {
    /**
     * Shared by all flows. Ids start at 1 and are unique within the process.
     */
    private static final AtomicLong ids = new AtomicLong();

    public final long id = ids.incrementAndGet();
    public final Protocol protocol;
    public final boolean incoming;
    public final Address remoteAddress, localAddress;
    public final int remotePort, localPort;
    public volatile ConnectionState state = ConnectionState.CONNECTING;
    public volatile int activeCount, sentCount;
    /** Bytes of the flow in each direction. */
    public final TimerWheel.Counter readBucket = new TimerWheel.Counter(null), writeBucket = new TimerWheel.Counter(null);
    /** When the flow ended, by {@link System#nanoTime()}; the wheel drops it a while later. */
    volatile long endedAt;
    /**
     * arm writes endedAt before ended, and both are volatile. So a thread that sees ended true
     * also sees its endedAt.
     */
    volatile boolean ended;
    /** The next flow of the same {@link TimerWheel}. */
    public Timeout next;

    protected Timeout(Protocol protocol, boolean incoming, Address remoteAddress, int remotePort, Address localAddress, int localPort) {
        this.protocol = protocol;
        this.incoming = incoming;
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
        this.localAddress = localAddress;
        this.localPort = localPort;
    }

    /** Marks the end of the flow. */
    public void arm(long nanos) {
        endedAt = nanos;
        ended = true;
    }

    /** Pauses (true) or resumes (false) the flow. */
    public abstract void onDone(boolean paused);

    /** Ends the flow. */
    public abstract void nextId();
}
