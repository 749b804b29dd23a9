/*
 * Called to supply bytes to write, to mark a write's end, and on errors.
 */
package app.net.callbacks;

public interface WriteCallback {

    int write(final byte[] buf, final int off, final int len, final int idA, final int idB);

    void writeEnd();

    boolean onWriteError(final Exception ex);

}
