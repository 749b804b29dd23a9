/*
 * Adapter that a ThrottledChannel registers with its delegate in place of the user's callbacks.
 * Data and close events go to the owner's current handler, and read and write calls go to the
 * owner's current callbacks. When throttling is on, each positive byte count is charged through
 * throttleRead or throttleWrite, which may pause that side. While a side is paused or has no
 * callback, the adapter returns 0 and withdraws its request from the delegate with a null callback
 * and length 0.
 */
package app.net.throttle;

import app.net.callbacks.CombinedHandler;
import app.net.callbacks.DataHandler;
import app.net.callbacks.DuplexChannel;
import app.net.callbacks.ReadCallback;
import app.net.callbacks.ShutdownMode;
import app.net.callbacks.WriteCallback;

class ChannelHandler implements CombinedHandler {
    final ThrottledChannel owner;
    private final DuplexChannel delegate;

    ChannelHandler(final ThrottledChannel o, final DuplexChannel delegate) {
        this.owner = o;
        this.delegate = delegate;
    }

    @Override
    public void onData(final Object msg) {
        final DataHandler dh;

        // The handler is read fresh on every call, so a handler swapped by setHandler takes effect
        // at once.
        dh = this.owner.handler;
        if (dh != null) dh.onData(msg);
    }

    @Override
    public int read(final byte[] buf, final int off, final int len, final int idA, final int idB) {
        final int result;
        final ReadCallback cb;

        // With the limiter disabled, the callback is used directly and nothing is charged.
        if (this.owner.limiter.disabled) {
            cb = this.owner.readCallback;
            result = (cb != null) ? cb.read(buf, off, len, idA, idB) : 0;
        } else if (this.owner.readPaused) {
            // still paused: withdraw the read request
            this.delegate.requestRead(null, 0);
            result = 0;
        } else {
            cb = this.owner.readCallback;
            if (cb != null) {
                result = cb.read(buf, off, len, idA, idB);
                // Bytes are charged only after the callback reports a positive count; zero or
                // negative results never move the deadline.
                if (result > 0) this.owner.throttleRead(result);
            } else {
                // There is no callback to hand the bytes to, so the request is withdrawn instead.
                this.delegate.requestRead(null, 0);
                result = 0;
            }
        }

        return result;
    }

    @Override
    public void readEnd() {
        final ReadCallback cb;

        if (this.owner.limiter.disabled) {
            cb = this.owner.readCallback;
            if (cb != null) cb.readEnd();
        } else if (this.owner.readPaused) {
            // While paused, readEnd only withdraws the request; ReadTask re-registers the adapter
            // when the pause ends.
            this.delegate.requestRead(null, 0);
        } else {
            cb = this.owner.readCallback;
            if (cb != null) {
                cb.readEnd();
            } else {
                this.delegate.requestRead(null, 0);
            }
        }
    }

    @Override
    public boolean onReadError(final Exception e) {
        final ReadCallback cb;

        cb = this.owner.readCallback;
        // Without a callback, the error is reported as not handled.
        return (cb != null) ? cb.onReadError(e) : false;
    }

    @Override
    public void onClosed(final ShutdownMode shutdownMode, final Exception e) {
        final DataHandler dh;

        dh = this.owner.handler;
        if (dh != null) dh.onClosed(shutdownMode, e);
    }

    // with/without throttle...
    @Override
    public int write(final byte[] buf, final int off, final int len, final int idA, final int idB) {
        int result;

        if (this.owner.limiter.disabled) {
            result = (this.owner.writeCallback != null) ? this.owner.writeCallback.write(buf, off, len, idA, idB) : 0;
        } else if (this.owner.writePaused) {
            // still paused: withdraw the write request
            this.delegate.requestWrite(null, 0);
            result = 0;
        } else if (this.owner.writeCallback != null) {
            result = this.owner.writeCallback.write(buf, off, len, idA, idB);
            // Same charge-after-success rule as read, applied to the write deadline.
            if (result > 0) this.owner.throttleWrite(result);
        } else {
            this.delegate.requestWrite(null, 0);
            result = 0;
        }

        return result;
    }

    @Override
    public void writeEnd() {
        final WriteCallback cb;

        if (this.owner.limiter.disabled) {
            cb = this.owner.writeCallback;
            if (cb != null) cb.writeEnd();
        } else if (this.owner.writePaused) {
            this.delegate.requestWrite(null, 0);
        } else {
            cb = this.owner.writeCallback;
            if (cb != null) {
                cb.writeEnd();
            } else {
                this.delegate.requestWrite(null, 0);
            }
        }
    }

    @Override
    public boolean onWriteError(final Exception e) {
        final WriteCallback cb;

        cb = this.owner.writeCallback;
        return (cb != null) ? cb.onWriteError(e) : false;
    }
}
