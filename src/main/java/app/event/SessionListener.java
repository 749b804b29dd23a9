package app.event;

/**
 * Receives events from an underlying byte queue pair.
 */
public interface SessionListener
{
    /**
     * Signals that the underlying byte queue pair is ready for use.
     */
    void onStart();

    /**
     * Signals that data is waiting to be read from the queue pair.
     */
    void onReadable();

    /**
     * Signals that the target of outbound data is ready to accept data.
     */
    void onWritable();

    /**
     * Signals that one direction of the queue pair has been closed.
     */
    void onCloseRequest();


    /**
     * Signals that the underlying queue pair has indicated that it has closed.
     * @param graceful true if the underlying queue pair knows that both channels were
     * gracefully closed, false otherwise.
     */
    void shutdown(boolean graceful);
}
