package app.pool;

/**
 * Task provider for a {@link TaskQueueWorker}
 *
 */
public interface TaskSource
{

  /**
   * Get next task to be executed
   *
   * @return the next task
   */
  public Runnable nextTask();

}
