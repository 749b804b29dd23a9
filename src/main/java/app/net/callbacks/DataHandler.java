/*
 * Receives each incoming message, and a close notice with its mode and exception.
 */
package app.net.callbacks;

public interface DataHandler {

    void onClosed(final ShutdownMode shutdownMode, final Exception ex);

    void onData(final Object val);

}
