/*
 * Yields only the source items the subclass accepts, caching one accepted item found by hasNext
 * until next hands it out.
 */
package app.iter;

import java.util.Iterator;

public abstract class FilterIterator
implements Iterator
{
  private Object nextItem = null;
  private final Iterator source;

  public FilterIterator(Iterator source)
  {
    this.source = source;
  }

  @Override public boolean hasNext()
  {
    if (this.nextItem == null)
    {
      while (this.source.hasNext())
      {
        this.nextItem = this.source.next();
        if (accept(this.nextItem)) return true;
      }
      this.nextItem = null;
      return false;
    }
    return true;
  }

  @Override public Object next()
  {
    if (this.nextItem == null)
    {
      while (true)
      {
        // Without a prior hasNext, next scans the source itself; the source throws once it is
        // exhausted.
        this.nextItem = this.source.next();
        if (accept(this.nextItem)) break;
      }
    }
    Object nextItem = this.nextItem;
    // Clearing the cache makes the next hasNext or next call pull a fresh item.
    this.nextItem = null;
    return nextItem;
  }

  @Override public void remove()
  {
    this.source.remove();
  }

  protected abstract boolean accept(Object item);
}
