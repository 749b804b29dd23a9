/*
 * Iterates by handing each element to its owning TransformingIterable's transform, so all
 * iterators of one iterable map values the same way.
 */
package http;

import java.util.Iterator;

class MappingIterator<T, U> extends TransformingIterator<T, U> 
{
    final TransformingIterable<T, U> iterable;

    MappingIterator(TransformingIterable<T, U> iterable, Iterator<T> t) 
    {
        super(t);
        this.iterable = iterable;
    }

    @Override
    public U transform(T t) 
    {
        return iterable.transform(t);
    }
}
