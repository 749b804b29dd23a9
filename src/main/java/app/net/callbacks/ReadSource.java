/*
 * Source of bytes: register a read callback, read directly, or query readability.
 */
package app.net.callbacks;

public interface ReadSource {

    void requestRead(final ReadCallback readCallback, final int maxLen);

    int read(final byte[] buf, final int off, final int len);

    boolean isReadable();
    
}
