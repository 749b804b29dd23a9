package app.holder;

/**
 * An interface to a factory for any type of value.
 * 
 * @param <T> - the type of value providable by the factory
 */
public interface ValueProvider<T> {
    
    /**
     * Provides a value
     * @return the value
     */
    public T create();
}
