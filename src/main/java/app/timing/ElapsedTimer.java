package app.timing;

/**
 * Keeps track of elapsed time that can be held by "nesting" calls to "start ()" and "stop ()": while
 * the nest count is above zero the elapsed time does not advance, and the time between the outer-most
 * "start ()" and its matching "stop ()" is left out of the elapsed time.
 */
abstract public class ElapsedTimer 
{
  // implementation
  private long startTime;
  /**
   * Reference point: elapsed time is the current time minus this, and held spans are added to it.
   */
  private long accumulated;
  private int nestCount;
  
  /**
   * Creates a timer whose elapsed time begins at zero.
   * @param startTime the value, in milliseconds, from which the elapsed time is measured
   * @param shouldStartRunning true to begin with a nest count of one, as if "start ()" had been called
   */
  public ElapsedTimer(long startTime, boolean shouldStartRunning) {
    this(startTime, 0, shouldStartRunning ? 1 : 0);
  }
  
  /**
   * Creates a timer to track elapsed time.
   * @param startTime the value, in milliseconds, from which the elapsed time is measured
   * @param currentTime the elapsed time, in milliseconds, with which this timer begins
   * @param nestCount the nesting count for this timer
   */
  public ElapsedTimer (long startTime, int currentTime, int nestCount){
    this.startTime = startTime;
    // Start minus the initial elapsed time. With startTime 10000 and currentTime 2000 this is
    // 8000, so at time 10000 the elapsed time reads 2000 ms.
    this.accumulated = this.startTime - (long) currentTime;
    this.nestCount = nestCount;
  }
  
  /**
   * Returns the number of whole seconds that have elapsed.  While the nest count is above zero,
   * the value stays at what it was when the outer-most "start ()" was called.
   * @return the number of elapsed seconds
   */
  final public int getElapsedSeconds ()
  {
    long delta = this.accumulated;
    if (this.nestCount > 0)
    {
      // While held, measure only up to the moment of the hold, so the value is frozen.
      delta = this.startTime - delta;
    }
    else
    {
      delta = this.currentTime () - delta;
    }
    // Whole seconds, truncated toward zero, so 2999 ms gives 2.
    return (int) (delta / 1000);
  }
  
  /**
   * Increases the nesting count.  When the nesting count goes from zero to one, the current
   * time is recorded and the elapsed time stops advancing.
   */
  final public void start ()
  {
    ++ this.nestCount;
    if (this.nestCount == 1)
    {
      // record when we were held
      this.startTime = this.currentTime ();
    }
  }
  
  /**
   * Decreases the nesting count if it is not zero.  Only when the nesting count goes to zero is
   * the time since the outer-most "start ()" left out of the elapsed time.
   */
  final public void stop ()
  {
    // Extra stop () calls at zero are ignored, so the count never goes negative.
    if (this.nestCount != 0)
    {
      -- this.nestCount;
      if (this.nestCount == 0)
      {
        // Shift the reference point by the held span so that span is left out; a hold of 3000 ms
        // adds 3000.
        this.accumulated += (this.currentTime () - this.startTime);
      }
    }
  }
  
  /**
   * Returns the current nesting count for this timer.  A non-zero value indicates that this timer
   * hasn't been stopped as many times as it's been started.
   * @return a number of one or greater if this timer hasn't been stopped as many times as it's been started;
   *   a value of zero means not started or stopped the same number of times
   */
  final public int getNestCount ()
  {
    return this.nestCount;
  }
  
  /***
   * Returns the current time as a value in milliseconds (1/1000 of a second).
   * @return The current point in time.  The units are milliseconds but more importantly is the
   *   difference between two time values.
   */
  abstract protected long currentTime ();
}
