/*
 * Runs when scheduled by throttleRead and ends a read pause. It clears readPaused and, if a read
 * callback is still set, re-registers the owner's adapter with the delegate for pendingReadSize
 * bytes.
 */
package app.net.throttle;

import app.net.callbacks.DuplexChannel;
import app.net.callbacks.ReadCallback;

class ReadTask implements Runnable {
    final ThrottledChannel owner;
    private final DuplexChannel delegate;

    ReadTask(final ThrottledChannel o, final DuplexChannel delegate) {
        this.owner = o;
        this.delegate = delegate;
    }

    @Override
    public void run() {
        final ReadCallback cb;

        this.owner.readPaused = false;
        cb = this.owner.readCallback;
        if (cb != null) this.delegate.requestRead(this.owner.adapter, this.owner.pendingReadSize);
    }
}
