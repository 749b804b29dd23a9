/*
 * Tracks one timeout as a target value with latched expired and cancelled flags. checkState
 * compares a given time with the scheduled one and latches expiry. schedule and cancel refuse to
 * change a deadline once it has ended, and reset returns it to the unscheduled state.
 */
package timing;

public class Deadline {

    private volatile long timeoutAt = 0l;
    private volatile boolean expired = false;
    private volatile boolean cancelled = false;


    public final synchronized DeadlineState checkState(long target) {
        if (cancelled)  {
            return DeadlineState.CANCELLED;
        }
        // Comparing by subtraction keeps the result right across long wrap-around. While timeoutAt
        // is still 0, any non-negative target expires at once.
        if (target - timeoutAt >= 0) expired = true;
        return (expired ? DeadlineState.EXPIRED : DeadlineState.PENDING);
    }

    public final void reset() {
        timeoutAt = 0l;
        expired = false;
        cancelled = false;
    }

    public final long getTimeoutAt() {
        return timeoutAt;
    }



    public final synchronized boolean schedule(long target) {
        if (cancelled || expired) return false;
        this.timeoutAt = target;
        return true;
    }


    public final synchronized boolean cancel() {
        // Only an expiry already latched by checkState blocks cancelling; a time that has passed
        // but was not yet checked does not.
        if (expired) return false;
        cancelled = true;
        return true;
    }

}
