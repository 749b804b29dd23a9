package app.callbacks;

import resource.CacheEntry;

/**
 * Listener for finished work with handler for successful and failed execution
 *
 */
public interface ResultListener
{

  /**
   * Both callbacks receive the affected cache entry, whatever the outcome.
   */
  public void onSuccess(CacheEntry entry);

  public void onFailure(CacheEntry entry);

}
