/*
 * Wraps a duplex channel and limits its read and write rates by keeping a deadline for each
 * direction. Each charged transfer, made either directly through read or write or through the
 * adapter's callbacks, pushes that deadline forward by a per-byte factor from the limiter. Once
 * the deadline is 200 or more ahead of the clock, that direction pauses, its delegate request is
 * withdrawn, and a ReadTask or WriteTask is scheduled to resume it. When the limiter is disabled,
 * read and write go straight to the delegate without charging.
 */
package app.net.throttle;

import app.net.callbacks.CombinedHandler;
import app.net.callbacks.DataHandler;
import app.net.callbacks.DuplexChannel;
import app.net.callbacks.ReadCallback;
import app.net.callbacks.WriteCallback;
import app.sync.TaskScheduler;
import expiry.ExpiringCache;
import timing2.Clock;

public class ThrottledChannel implements DuplexChannel {
    /**
     * These fields are package-private so ChannelHandler, ReadTask and WriteTask can use them
     * directly; they hold the caller's registrations, not the adapter.
     */
    DataHandler handler = null;
    ReadCallback readCallback = null;
    WriteCallback writeCallback = null;
    int pendingReadSize = 0;
    int pendingWriteSize = 0;
    final ExpiringCache limiter;
    
    private final DuplexChannel delegate;
    private final Clock clock;
    private final TaskScheduler scheduler;
    private final Runnable readResumer;
    private final Runnable writeResumer;
    
    /**
     * Time up to which transferred bytes have been paid for; a double, so fractional per-byte
     * costs accumulate.
     */
    private double readDeadline;
    private double writeDeadline;
    
    /**
     * Set by a pause in throttleRead and cleared when ReadTask runs; while it is set, requestRead
     * stores the callback but does not forward it.
     */
    boolean readPaused;
    boolean writePaused;

    final CombinedHandler adapter;

    public ThrottledChannel(final DuplexChannel delegate, final ExpiringCache limiter, final Clock clock, final TaskScheduler scheduler) {
        if (scheduler == null) throw new NullPointerException();

        this.limiter = limiter;
        this.delegate = delegate;
        this.clock = clock;
        this.scheduler = scheduler;
        this.readResumer = new ReadTask(this, delegate);
        this.writeResumer = new WriteTask(this, delegate);
        // Both deadlines start at the current time, so the first transfer is charged from now.
        this.readDeadline = clock.now();
        this.writeDeadline = this.readDeadline;
        this.readPaused = false;
        this.writePaused = false;
        this.adapter = new ChannelHandler(this, delegate);
    }

    @Override
    public void setHandler(final DataHandler handler) {
        this.handler = handler;
        // The delegate gets the adapter, never the handler itself, so data and close events pass
        // through ChannelHandler.
        this.delegate.setHandler((this.handler == null) ? null : this.adapter);
    }

    @Override
    public void requestRead(final ReadCallback cb, final int len) {
        this.readCallback = cb;
        if (!this.readPaused) this.delegate.requestRead((this.readCallback == null) ? null : this.adapter, len);
    }

    @Override
    public int read(final byte[] buf, final int off, final int bufSize) {
        int result;

        if (this.limiter.disabled) {
            result = this.delegate.read(buf, off, bufSize);
        } else if (this.readPaused) {
            this.delegate.requestRead(null, 0);
            result = 0;
        } else {
            result = this.delegate.read(buf, off, bufSize);
            if (result > 0) this.throttleRead(result);
        }

        return result;
    }

    @Override
    public boolean isReadable() {
        return this.delegate.isReadable();
    }

    @Override
    public void requestWrite(final WriteCallback cb, final int len) {
        this.writeCallback = cb;
        if (!this.writePaused) this.delegate.requestWrite((this.writeCallback == null) ? null : this.adapter, len);
    }

    @Override
    public int write(final byte[] buf, final int off, final int bufSize) {
        int result;

        if (this.limiter.disabled) {
            result = this.delegate.write(buf, off, bufSize);
        } else if (this.writePaused) {
            this.delegate.requestWrite(null, 0);
            result = 0;
        } else {
            result = this.delegate.write(buf, off, bufSize);
            if (result > 0) this.throttleWrite(result);
        }

        return result;
    }

    @Override
    public void start() {
        this.delegate.start();
    }

    @Override
    public void onError(final Exception e) {
        this.delegate.onError(e);
    }

    void throttleRead(final int len) {
        final int wait;
        final long now;

        now = this.clock.now();

        // push the deadline forward by the cost of the transferred bytes
        this.readDeadline += (this.limiter.touch(this, now) * len);
        // Worked example: if touch returns 0.5 and 1000 bytes arrive with the deadline at now, the
        // deadline moves 500 ahead and wait is 500, which pauses reading.
        wait = (int)(this.readDeadline - now);

        // If the deadline is less than 200 ahead, reading continues. If it lags more than 200
        // behind, it is reset to now, which drops the accumulated slack.
        if (wait < 200) {
            if (wait < -200) {
                this.readDeadline = now;
            }
        } else {
            // Otherwise the read side pauses: the limiter is given the new deadline, the request
            // is withdrawn, and readResumer is scheduled with wait as its delay.
            this.limiter.refreshA(this, (long)this.readDeadline);
            this.delegate.requestRead(null, 0);
            this.readPaused = true;
            
            this.scheduler.schedule(this.readResumer, wait);
        }
    }

    final void throttleWrite(final int len) {
        final int wait;
        final long now;

        now = this.clock.now();

        // push the deadline forward by the cost of the transferred bytes
        this.writeDeadline += (this.limiter.touchB(this, now) * len);
        wait = (int)(this.writeDeadline - now);

        // Same thresholds as throttleRead, applied to the write deadline through touchB and
        // refreshB.
        if (wait < 200) {
            if (wait < -200) {
                this.writeDeadline = now;
            }
        } else {
            this.limiter.refreshB(this, (long)this.writeDeadline);
            this.delegate.requestWrite(null, 0);
            this.writePaused = true;
            
            this.scheduler.schedule(this.writeResumer, wait);
        }
    }
}
