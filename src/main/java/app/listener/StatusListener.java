package app.listener;

/**
 * A listener that gets feedback on the status of an operation.
 *
 */
public interface StatusListener
{

  /**
   * Called when an attempt begins.
   */
  public void onBegin(int attempt);

  /**
   * Called when an attempt ends.
   */
  public void onEnd(int attempt);

  /**
   * Decides whether the operation may be retried.
   */
  public boolean canRetry(int retries, int maxRetries, boolean success);

}
