/*
 * Sink of bytes: register a write callback with a length, or write directly.
 */
package app.net.callbacks;

public interface WriteSink {

    void requestWrite(final WriteCallback writeCallback, final int maxLen);

    int write(final byte[] buf, final int off, final int len);
    
}
