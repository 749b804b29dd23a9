/*
 * Hands one value from a setter to waiting threads. awaitValue blocks for up to millis until
 * setValue runs, then returns the value, or null on timeout. ready is never cleared, so later
 * calls return the latest value at once.
 */
package waitsync;

public class Handoff

{
	private final Object lock = new Object();
	private volatile boolean ready = false;
	private volatile Object value = null;

	public Object awaitValue(long millis) throws InterruptedException
	{
		final long expire = System.currentTimeMillis() + millis;

		synchronized (lock)
		{
			while (!ready)
			{
				final long delay = expire - System.currentTimeMillis();
				if (delay <= 0)
				{
					return null;
				}

				lock.wait(delay);
			}

			return value;
		}
	}

	public synchronized void setValue(Object value)
	{
		this.value = value;

		synchronized (lock)
		{
			ready = true;
			lock.notifyAll();
		}
	}
}
