/*
 * Counter that only grows. A waiter reads getCount, checks its condition, then passes that stamp
 * to awaitChange, which returns at once if any increment happened in between.
 */
package app.sync;

/**
 * Thread synchronization facility supporting queue-like count synchronization among multiple threads
 *
 */
public class CountSignal
{

  private volatile int count;

  public CountSignal()
  {
    this.count = 0;
  }

  public final int getCount()
  {
    return count;
  }

  public final synchronized void increment()
  {
    count++;

    notifyAll();
  }

  public final synchronized boolean awaitChange(final int stamp)
  {
    try
    {
      // The loop covers spurious wake-ups; an interrupt ends the wait and returns false.
      while (count == stamp)
        wait();

      return true;
    }
    catch (final InterruptedException e)
    {
    }

    return false;
  }

  public final synchronized boolean awaitChangeWithTimeout(final int stamp, final int timeout)
  {
    try
    {
      long expires = System.currentTimeMillis() + timeout;

      while (count == stamp)
      {
        // The remaining time is recomputed on each pass, so repeated wake-ups cannot stretch the
        // timeout.
        long interval = expires - System.currentTimeMillis();

        if (interval > 0)
          wait(interval);
        else
          return false;
      }

      return true;
    }
    catch (final InterruptedException e)
    {
    }

    return false;
  }

}
