/*
 * Exposes an object array as an Iterable; each iterator() call starts a fresh ArrayIterator.
 */
package app.array;

import java.util.Iterator;

public class ArrayIterable
implements Iterable
{

  private final Object[] items;

  public ArrayIterable(Object[] items)
  {
    this.items = items;
  }

  @Override
  public Iterator iterator()
  {
    return new ArrayIterator(this.items);
  }
  
}
