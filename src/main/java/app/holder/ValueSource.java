package app.holder;

/**
 * An interface to a source for any type of value.
 *
 * @param <T> - the type of value providable by the source
 */
public interface ValueSource<T> {

    /**
     * Provides a value
     * @return the value
     */
    public T provide();
}
