package net.fentarel;

/**
 * A resource holder that must be released
 */
public interface Releasable {

    /**
     * Release this object
     */
    void release();

}
