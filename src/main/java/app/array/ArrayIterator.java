/*
 * Walks an object array from first to last element, yielding each element once; removal is
 * refused.
 */
package app.array;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ArrayIterator
implements Iterator
{

  private final Object[] items;
  private final int length;
  private int index = 0;

  public ArrayIterator(Object[] items)
  {
    this.items = items;
    // The length is read eagerly, so a null array throws NullPointerException here.
    this.length = this.items.length;
  }

  @Override
  public boolean hasNext()
  {
    return (this.items != null) && ((this.index < this.length) && (this.index >= 0));
  }

  @Override
  public Object next()
  {
    if (!hasNext())
    {
      throw new NoSuchElementException();
    }
    // Post-increment returns the current element, then advances the index.
    Object item = this.items[this.index++];
    return item;
  }

  @Override
  public void remove()
  {
    throw new UnsupportedOperationException();
  }  
}
