/*
 * Bridges FilterIterator to a FilteredIterable, keeping each source item only when that iterable's
 * accept returns true.
 */
package app.collect;

import app.iter.FilterIterator;
import java.util.Iterator;

class FilteredIterator
extends FilterIterator
{
  final FilteredIterable outer;

  FilteredIterator(FilteredIterable outer, Iterator source)
  {
    super(source);
    this.outer = outer;
  }

  @Override protected boolean accept(Object item)
  {
    return this.outer.accept(item);
  }
}
