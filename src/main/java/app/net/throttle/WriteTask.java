/*
 * Runs when scheduled by throttleWrite and ends a write pause. It clears writePaused and, if a
 * write callback is still set, re-registers the owner's adapter with the delegate for
 * pendingWriteSize bytes.
 */
package app.net.throttle;

import app.net.callbacks.DuplexChannel;
import app.net.callbacks.WriteCallback;

class WriteTask implements Runnable {
    final ThrottledChannel owner;
    private final DuplexChannel delegate;

    WriteTask(final ThrottledChannel o, final DuplexChannel delegate) {
        this.owner = o;
        this.delegate = delegate;
    }

    @Override
    public void run() {
        final WriteCallback cb;

        this.owner.writePaused = false;
        cb = this.owner.writeCallback;
        if (cb != null) this.delegate.requestWrite(this.owner.adapter, this.owner.pendingWriteSize);
    }
}
