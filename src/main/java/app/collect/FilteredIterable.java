package app.collect;

import java.util.Iterator;

/**
 * Pre-processes an underlying iterable: for each item in the underlying source,
 * the sub-class decides if the iterator should return the item or skip on to the
 * next item.  Only those items for which the sub-class returns 'true' to {@code accept()}
 * are returned within the iterator
 */
public abstract class FilteredIterable
implements Iterable
{
  private final Iterable source;

  public FilteredIterable(Iterable source)
  {
    this.source = source;
  }

  @Override public Iterator iterator()
  {
    // Each call wraps a fresh source iterator, so this can be walked again whenever the source
    // can.
    return new FilteredIterator(this, this.source.iterator());
  }

  /**
   * Given the item, return whether this item is acceptable as an item that
   * should be returned from this iterator
   * @param item the item about which to decide
   * @return {@code true} if this item is acceptable
   */
  protected abstract boolean accept(Object item);
}
