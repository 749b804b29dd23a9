/*
 * Called to consume read bytes, to mark a read's end, and on read errors.
 */
package app.net.callbacks;

public interface ReadCallback {

    int read(final byte[] buf, final int off, final int len, final int idA, final int idB);

    void readEnd();

    boolean onReadError(final Exception ex);

}
