package net.pelvito;

import timing.Deadline;
import timing2.Clock;

/**
 * Task run against a deadline.
 * 
 */
public abstract class TimedTask extends SelectorTask2 {
    final Deadline timer = new Deadline();
    Clock context = null;
    TimedTask next = null;
    volatile boolean scheduled = false, active;

    /**
	 * Create a scheduled task. 
	 */
    public TimedTask() { super(4); }

    protected abstract void execute();

    @Override
    protected void invoke() {}

    /**
     * 取消对时间的使用：
     */
    public final boolean isExpired() {
        final boolean result;
        // Returns the cancel result. When cancel fails, it wakes the selector if a loop is set and
        // active equals its phase.
        if (!(result = timer.cancel())) {
            final SelectorThread loop = this.loop;
            if ((loop != null) && (active == loop.phase)) loop.selector.wakeup();
        }
        return result;
    }

    /**
	 * 重新安排时间
	 */
    public final boolean reschedule(final int delay) {
        // Without a context, it returns true and leaves the timer untouched.
        if(context != null) {
            // If the new deadline is refused, it wakes the selector under the same phase check and
            // returns false.
            if (!timer.schedule(context.now() + delay)) {
                final SelectorThread loop = this.loop;
                if ((loop != null) && (active == loop.phase)) loop.selector.wakeup();
                return false;
            }
        }
        return true;
    }
}
