/*
 * Stateless singleton StatusListener that ignores the start and end of each attempt and never
 * allows a retry, because canRetry always returns false.
 */
package app.listener;

/**
 * Empty {@link StatusListener}
 *
 */
public class NoOpStatusListener implements StatusListener
{

  public static final NoOpStatusListener INSTANCE = new NoOpStatusListener();

  private NoOpStatusListener()
  {
  }

  @Override
  public void onBegin(final int attempt)
  {
  }

  @Override
  public void onEnd(final int attempt)
  {
  }

  @Override
  public boolean canRetry(final int retries, final int maxRetries, final boolean success)
  {
    return false;
  }

}
