package app.link;

import java.util.concurrent.atomic.AtomicLong;
import ratelimit.SlidingWindowLimiter;

/**
 * The traffic of one tunnel session: byte counters in each direction, the
 * meters behind its notification, and the list of its flows.
 */
public class TimerWheel {

    /** A byte counter that also feeds a meter. */
    public static final class Counter extends AtomicLong {
        private final SlidingWindowLimiter meter;

        Counter(SlidingWindowLimiter meter) {
            this.meter = meter;
        }

        public void add(int bytes) {
            addAndGet(bytes);
            if (meter != null) meter.record(bytes);
        }

        public long count() {
            return get();
        }
    }

    /** Bytes from the client and to it. */
    public final SlidingWindowLimiter tx = new SlidingWindowLimiter(5000, 2000, 128), rx = new SlidingWindowLimiter(5000, 2000, 128);
    /** In from the client, out to the client, in from the internet, out to the internet. */
    public final Counter longTimeouts = new Counter(tx), mediumTimeouts = new Counter(rx), shortTimeouts = new Counter(null), extraTimeouts = new Counter(null);
    /** The flows, newest first. */
    public volatile Timeout head;
    /** How long an ended flow stays listed. */
    private static final long KEEP_ENDED_NANOS = 10000000000L;
    private long lastExpire;

    public synchronized void push(Timeout timeout) {
        // Synchronized with expire, so a push cannot be lost while expire unlinks flows. Readers
        // walk from the volatile head without the lock.
        timeout.next = head;
        head = timeout;
    }

    /** Drops the flows that ended a while ago; looks at most once a second. */
    public synchronized void expire(long nanos) {
        // 1,000,000,000 ns is one second. Comparing by subtraction stays correct when nanoTime
        // wraps.
        if (nanos - lastExpire < 1000000000L) return;
        lastExpire = nanos;
        Timeout previous = null;
        for (Timeout t = head; t != null; t = t.next) {
            // previous stays on the last kept flow, so runs of dropped flows unlink correctly. A
            // dropped flow keeps its next, so a reader already on it still reaches the rest.
            if (t.ended && nanos - t.endedAt > KEEP_ENDED_NANOS) {
                if (previous == null) head = t.next;
                else previous.next = t.next;
            } else {
                previous = t;
            }
        }
    }
}
