/*
 * A resettable gate. open sets the flag and wakes every waiter, and close clears it. await blocks
 * until the gate is open, while awaitTimeout gives up after millis. On interrupt, both waits
 * restore the thread's interrupt flag and return false.
 */
package waitsync;

public class Latch

{
	private final Object lock = new Object();
	private volatile boolean signaled = false;

	public boolean await()
	{
		try
		{
			synchronized (lock)
			{
				while (!signaled)
				{
					lock.wait();
				}
				return true;
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			return false;
		}
	}

	public boolean awaitTimeout(long millis)
	{
		final long expire = System.currentTimeMillis() + millis;

		try
		{
			synchronized (lock)
			{
				while (!signaled)
				{
					// The remaining time is recomputed after each wakeup, so spurious or early
					// notifications do not stretch the total wait beyond millis.
					final long delay = expire - System.currentTimeMillis();
					if (delay <= 0)
					{
						return false;
					}

					lock.wait(delay);
				}

				return true;
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			return false;
		}
	}

	public void open()
	{
		synchronized (lock)
		{
			signaled = true;
			lock.notifyAll();
		}
	}

	public void close()
	{
		signaled = false;
	}
}
