package net.pelvito;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import ratelimit.UsageMeter;
import timing.DeadlineState;
import timing2.Clock;

/**
 * The selector loop: takes the submitted tasks, dispatches the selected keys,
 * runs flag tasks once per {@link FlagTask#finish()}, counted tasks on every
 * cycle (or every {@code state} ms), timed tasks at their deadline and fixed
 * tasks once; a finished task is removed and invoked.
 */
final class SelectorThread extends Thread {
	volatile boolean running = true;
	final Selector selector;
	final Queue taskQueue;
	/** Toggled per select cycle; a task scanned in this cycle holds the same value. */
	volatile boolean phase;

	private final Clock clock;
	private final UsageMeter meter;
	private final List<SelectorTask2> tasks = new ArrayList<>();

	SelectorThread(Clock clock, String name, int priority, int length, boolean fair, UsageMeter meter) throws IOException {
		super(name);
		if (priority > 0) setPriority(priority);
		setDaemon(true);
		this.clock = clock;
		this.meter = meter;
		this.selector = Selector.open();
		// A positive length bounds the queue, with fair ordering optional; otherwise the queue is
		// unbounded.
		this.taskQueue = length > 0 ? new ArrayBlockingQueue(length, fair) : new ConcurrentLinkedQueue();
	}

	@Override
	public void run() {
		try {
			while (running) {
				meter.start();
				// Flips once per cycle. Flag and timed tasks copy it when scanned.
				phase = !phase;
				take();
				long timeout = runTasks();
				meter.stop();
				// -1 means work is due, so the selector is only polled. 0 blocks until a key is
				// ready or a wakeup comes.
				if (timeout < 0) selector.selectNow();
				else selector.select(timeout);
				meter.start();
				for (Iterator<SelectionKey> i = selector.selectedKeys().iterator(); i.hasNext(); ) {
					SelectionKey key = i.next();
					// Taken out of the selected set, so the key shows up again only when it is
					// ready anew.
					i.remove();
					SelectorTask task = (SelectorTask) key.attachment();
					if (task.finished) continue;
					try {
						task.onKey(key);
					} catch (Exception e) {
						fail(task, e);
					}
				}
				meter.stop();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			meter.stop();
			// Every task still held gets migrate(). Errors are ignored so the rest still get
			// theirs.
			for (SelectorTask2 task : tasks) {
				try {
					task.migrate();
				} catch (Exception ignored) {
				}
			}
			try {
				selector.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** Takes the submitted tasks; a selector task registers its channel. */
	private void take() {
		SelectorTask2 task;
		while ((task = (SelectorTask2) taskQueue.poll()) != null) {
			task.loop = this;
			task.queue = taskQueue;
			// Fixed tasks run once here and are never kept.
			if (task.kind == 3) {
				try {
					((FixedTask) task).execute();
				} catch (Exception e) {
					fail(task, e);
				}
				continue;
			}
			// A resubmitted task is kept only once.
			if (!tasks.contains(task)) tasks.add(task);
			if (task.kind == 0 && !task.finished) {
				try {
					((SelectorTask) task).onSelect(selector);
				} catch (Exception e) {
					fail(task, e);
				}
			}
		}
	}

	/**
	 * Runs what is due and removes what is finished.
	 * @return how long the selector may wait: 0 for no limit, -1 for not at all
	 */
	private long runTasks() {
		long now = clock.now(), timeout = 0;
		for (int i = 0; i < tasks.size(); i++) {
			SelectorTask2 task = tasks.get(i);
			try {
				if (task.kind == 1) {
					FlagTask flag = (FlagTask) task;
					flag.dirty = phase;
					if (flag.done && !flag.finished) {
						flag.done = false;
						flag.execute();
					}
				} else if (task.kind == 2 && !task.finished) {
					CountedTask counted = (CountedTask) task;
					if (counted.state <= 0) {
						counted.execute();
					} else {
						// The first scan only sets the deadline. Later the task runs once state ms
						// have passed and reschedules from now. The difference test keeps the
						// order if the clock wraps.
						if (counted.timeout == null || now - counted.timeout >= 0) {
							if (counted.timeout != null) counted.execute();
							counted.timeout = now + counted.state;
						}
						timeout = earliest(timeout, counted.timeout - now);
					}
				} else if (task.kind == 4) {
					TimedTask timed = (TimedTask) task;
					timed.active = phase;
					DeadlineState state = timed.timer.checkState(now);
					if (state == DeadlineState.PENDING) {
						timeout = earliest(timeout, timed.timer.getTimeoutAt() - now);
					} else {
						timed.scheduled = false;
						// i-- keeps the loop index on the task that moved into this slot.
						tasks.remove(i--);
						if (state == DeadlineState.EXPIRED) timed.execute();
						else timed.invoke();
						continue;
					}
				}
			} catch (Exception e) {
				fail(task, e);
			}
			// Removes only a finished task that still sits at index i.
			if (task.finished && i >= 0 && tasks.get(i) == task) {
				tasks.remove(i--);
				try {
					task.invoke();
				} catch (Exception e) {
					task.handleError(e);
				}
			}
		}
		for (SelectorTask2 task : tasks) {
			// A pending flag run or a finished task not yet removed means the next select must not
			// block.
			if (task.kind == 1 && ((FlagTask) task).done || task.finished) return -1;
		}
		return timeout;
	}

	private static long earliest(long timeout, long delay) {
		// At least 1 ms, because 0 would mean wait forever. A deadline already past gives 1.
		delay = Math.max(delay, 1);
		return timeout == 0 ? delay : Math.min(timeout, delay);
	}

	/** Hands an error to its task; one the task does not deal with ends it. */
	private void fail(SelectorTask2 task, Exception e) {
		boolean handled;
		try {
			handled = task.handleError(e);
		} catch (Exception e2) {
			handled = false;
		}
		if (!handled) {
			e.printStackTrace();
			// An unhandled error finishes the task, so runTasks removes and invokes it.
			task.finished = true;
		}
	}
}
