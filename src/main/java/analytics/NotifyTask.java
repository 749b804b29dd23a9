/*
 * Runnable posted to the main thread that calls onWritten on each callback of one stored batch, in
 * queue order.
 */
package analytics;

class NotifyTask implements Runnable
{
    private final WriteCallback[] callbacks;
    final BulkWriter owner;

    NotifyTask(BulkWriter owner, WriteCallback[] callbacks) {
        this.owner = owner;
        this.callbacks = callbacks;
    }

    public void run()
    {
        for(final WriteCallback callback : callbacks)
            callback.onWritten();
    }
}
