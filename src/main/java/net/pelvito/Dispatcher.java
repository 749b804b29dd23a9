package net.pelvito;

import java.io.IOException;
import ratelimit.UsageMeter;
import timing2.Clock;

/**
 * Hands tasks to a selector loop thread and wakes its selector.
 * 
 */
public final class Dispatcher {
    private final SelectorThread loop;
    private final Clock environment;

    /**
	 * Create an event selection loop instance. 
	 * @throws IOException if an I/O error occurs
	 */
    public Dispatcher(Clock environment, String name, int priority, int length, boolean fair, UsageMeter meter) throws IOException {
        loop = new SelectorThread(environment, name, priority, length, fair, meter);
        this.environment = environment;
    }
	
    /**
	 * Start the selection loop.
	 * 
     * @return this dispatcher
	 */	
    public Dispatcher start() { loop.start(); return this; }
	
    /**
	 * Clears the running flag of the loop and wakes its selector.
	 */
    public void stop() { loop.running = false; loop.selector.wakeup(); }

    /**
	 * Queues a selection task on the loop.
	 * 
	 * @param task
	 */
    public void submit(final SelectorTask task) {
        if (task == null) throw new NullPointerException();
		// Only selector tasks get the queue reference. Flag and counted tasks do not.
		task.queue = loop.taskQueue;
        // The wakeup lets a blocked select return and pick up the task.
        loop.taskQueue.offer(task); loop.selector.wakeup();
    }
    
    /**
	 * Queues a flag task on the loop.
	 *
	 * @param task
	 */
    public void submit(final FlagTask task) {
    	if (task == null) throw new NullPointerException();
    	loop.taskQueue.offer(task); loop.selector.wakeup();
    }

    /**
     * Queues a counted task on the loop.
     *
	 * @param task
	 */
    public void submit(final CountedTask task) {
    	if (task == null) throw new NullPointerException();
    	loop.taskQueue.offer(task); loop.selector.wakeup();
    }

    /**
	 * Schedule a task to run {@code delay} after the current time.
	 * @param timed
	 * @param delay
	 */
    public void schedule(final TimedTask timed, final int delay) {
        // Rejects a negative delay and a task already scheduled. The scheduled flag is set here.
        if (delay < 0) throw new IllegalArgumentException();
        if (timed.scheduled) throw new IllegalStateException();
        // Setting context is what lets reschedule act. Reschedule skips the timer while context is
        // null.
        timed.context = environment; timed.scheduled = true;
    	timed.timer.reset();
        // The deadline is absolute: now 1000 with delay 250 gives 1250.
        timed.timer.schedule(environment.now() + delay);
        loop.taskQueue.offer(timed);
        loop.selector.wakeup();
    }

    /**
     * @see java.nio.channels.Selector#wakeup()
     */
    public void wakeup() { loop.selector.wakeup(); }
}
