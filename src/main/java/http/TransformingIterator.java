/*
 * Wraps a source iterator and converts each element through transform as it is returned. hasNext
 * and remove pass straight through to the source.
 */
package http;

import java.util.Iterator;

abstract class TransformingIterator<T, U> implements Iterator<U> 
{
    private final Iterator<T> source;

    public TransformingIterator(final Iterator<T> source) 
    {
        this.source = source;
    }

    @Override
    public boolean hasNext() 
    {
    	return source.hasNext();
    }

    @Override
    public U next() 
    {
    	T next = source.next();
        // A null source element is returned as null, and transform is not called for it.
        return next==null ? null : transform(next);
    }

    @Override
    public void remove() 
    {
    	// Removal acts on the source. For names(), whose source is the map's values view, this
    	// removes the header from the map.
    	source.remove();
    }

    public abstract U transform(T t);
 
}
