package app.sync;

/**
 * Handler for task execution scheduling
 *
 */
public interface TaskScheduler
{

  /**
   * Places the task instance into the scheduler
   *
   * @param task the task instance to place
   */
  public void schedule(Runnable task, int priority);

}
