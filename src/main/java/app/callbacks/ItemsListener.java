package app.callbacks;

import java.util.Collection;

/**
 * Listener for finished work with handler for item collection argument
 *
 * @param <E> item type
 */
public interface ItemsListener<E>
{

  /**
   * Gets the whole finished collection; elements may be any subtype of E.
   */
  public void onItems(Collection<? extends E> items);

}
