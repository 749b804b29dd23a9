/*
 * Presents a lazily mapped view of another Iterable. No elements are copied, and each element is
 * transformed only when an iterator reaches it.
 */
package http;

import java.util.Iterator;

abstract class TransformingIterable<T, U> implements Iterable<U>
{
    private final Iterable<T> source;

    public TransformingIterable(final Iterable<T> source) 
    {
        this.source = source;
    }

    @Override
    public Iterator<U> iterator() 
    {
    	// Each call wraps a fresh iterator from the source, so the view can be iterated many
    	// times.
    	return new MappingIterator<T, U>(this, source.iterator());
    }

    public abstract U transform(T t);
}
