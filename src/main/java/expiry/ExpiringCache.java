package expiry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A rate in bytes per second shared by the channels of one client: each byte
 * costs the share of the channels whose throttle deadline has not passed yet.
 */
public class ExpiringCache {
    /**
     * volatile makes changes visible across threads without the lock.
     */
    public volatile boolean disabled;
    private final int bytesPerSecond;
    /**
     * Both maps are used only inside synchronized methods.
     */
    private final Map<Object, Long> readers = new HashMap<>(), writers = new HashMap<>();

    public ExpiringCache(int bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    /** Milliseconds each byte read by the channel costs now. */
    public synchronized double touch(Object channel, long now) {
        return cost(readers, channel, now);
    }

    /** Milliseconds each byte written by the channel costs now. */
    public synchronized double touchB(Object channel, long now) {
        return cost(writers, channel, now);
    }

    /** The channel holds back its reads until the deadline. */
    public synchronized void refreshA(Object channel, long deadline) {
        readers.put(channel, deadline);
    }

    /** The channel holds back its writes until the deadline. */
    public synchronized void refreshB(Object channel, long deadline) {
        writers.put(channel, deadline);
    }

    /**
     * Deadlines already passed are removed first, so only channels still held back share the rate.
     */
    private double cost(Map<Object, Long> waiting, Object channel, long now) {
        for (Iterator<Long> deadlines = waiting.values().iterator(); deadlines.hasNext(); ) {
            // Comparing by subtraction stays correct even when the long values wrap.
            if (deadlines.next() - now < 0)
                deadlines.remove();
        }
        // A channel not yet waiting counts itself too. Example: 1000 bytes/s shared by 3 gives 3
        // ms per byte.
        int sharing = waiting.size() + (waiting.containsKey(channel) ? 0 : 1);
        return 1000.0 * sharing / bytesPerSecond;
    }
}
