package net.pelvito;

import java.util.Queue;

/**
 * Base of the tasks that a {@link SelectorThread} runs: kind 0 {@link SelectorTask},
 * 1 {@link FlagTask}, 2 {@link CountedTask}, 3 {@link FixedTask}, 4 {@link TimedTask}.
 */
public abstract class SelectorTask2 {
	final int kind;
	/** The loop that runs this task, once it has taken it. */
	volatile SelectorThread loop;
	/** The queue of the loop this task was submitted to. */
	Queue queue;
	volatile boolean finished;

	SelectorTask2(int kind) { this.kind = kind; }

	/** Called on the loop once the task is finished and removed. */
	protected void invoke() {}

	/**
	 * Called on the loop with what the task threw.
	 * @return true if the task dealt with it; otherwise the loop finishes the task
	 */
	protected abstract boolean handleError(Exception e);

	/**
	 * Called on the loop for each task that is still there when the loop stops.
	 */
	protected void migrate() {}

	/**
	 * Ends the task: the loop removes it and calls {@link #invoke()}.
	 * @param wake true to wake the loop at once, when called from another thread
	 */
	public final void finish(boolean wake) {
		// Only sets the flag. The loop removes the task and calls invoke() on a later pass.
		finished = true;
		if (wake) wakeIfSelecting();
	}

	/** Wakes the loop so that it sees a change made to this task. */
	protected final void wakeIfSelecting() {
		final SelectorThread loop = this.loop;
		// Before a loop has taken the task there is nothing to wake; the loop sees the change when
		// it takes it.
		if (loop != null) loop.selector.wakeup();
	}

	/** Has the loop run the given task once. */
	protected final void setHandler(FixedTask task) {
		// queue is set only when a loop takes this task, so this must not be called before that.
		queue.offer(task);
		wakeIfSelecting();
	}
}
