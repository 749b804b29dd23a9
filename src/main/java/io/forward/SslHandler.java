/*
 * Layers an SSL record engine over a transport channel and itself acts as a channel for
 * application code. Subclasses supply wrap, unwrap, handshake and nextState, and processState
 * drives them in a loop keyed on SslState. SslIoCallback, installed on the transport by
 * attachTransport, fills inBuffer from the transport and drains outBuffer to it, rerunning
 * processState after each step. Application code registers callbacks with requestRead and
 * requestWrite, which the READY step invokes, and moves plaintext through read and write. The
 * constructor sizes the output, input and plaintext buffers from thresholds.
 */
package io.forward;

import app.net.callbacks.CombinedHandler;
import app.net.callbacks.DataHandler;
import app.net.callbacks.DuplexChannel;
import app.net.callbacks.ReadCallback;
import app.net.callbacks.ShutdownMode;
import app.net.callbacks.WriteCallback;
import app.buffer.slice.ByteWindow;

import javax.net.ssl.SSLException;

public abstract class SslHandler implements DuplexChannel {
    volatile SslState state;
    private boolean started;
    /**
     * read sets this when unwrap needs more input. That ends the READY loop's readEnd calls until
     * the next processState pass clears it.
     */
    private volatile boolean paused;
    private final boolean ready;
    private final byte[] emptyBuffer;
    final DuplexChannel transport;
    private final CombinedHandler handshakeCallback;
    private final SslWrapResult wrapResult;
    private final SslUnwrapResult unwrapResult;
    DataHandler listener;
    private ReadCallback readHandler;
    private WriteCallback writeHandler;
    /**
     * Object handed over by the transport's onData and passed on to listeners.
     */
    Object session;
    /**
     * SslIoCallback.onClosed records these so that setHandler can replay them to a listener that
     * is attached later.
     */
    ShutdownMode closeType;
    Exception closeError;
    /**
     * Output ring: the transport sends outEnd up to outMark, and wrap writes at outPos. After
     * wrapping to the front, outPos sits behind outEnd until the back region is sent.
     */
    volatile byte[] outBuffer;
    volatile int outEnd;
    volatile int outPos;
    volatile int outMark;
    private volatile int outThreshold;
    private volatile int outWrapLimit;
    /**
     * Transport bytes land at inEnd, and unwrap consumes from inPos.
     */
    volatile byte[] inBuffer;
    private volatile int inPos;
    volatile int inEnd;
    private volatile int inThreshold;
    private volatile int inWrapLimit;
    /**
     * Plaintext that did not fit into the caller's buffer, waiting between appPos and appEnd.
     */
    private volatile byte[] appBuffer;
    private volatile int appPos;
    private volatile int appEnd;
    private volatile int appLimit;

    protected SslHandler(final DuplexChannel transport, final int outThreshold, final int inThreshold, final int appSize) {
        this.ready = true;
        this.emptyBuffer = new byte[0];
        this.transport = transport;
        this.handshakeCallback = new SslIoCallback(this);
        this.wrapResult = new SslWrapResult();
        this.unwrapResult = new SslUnwrapResult();
        this.listener = null;
        this.readHandler = null;
        this.writeHandler = null;
        this.session = null;
        this.closeType = null;
        this.closeError = null;
        // Example: outThreshold 100 gives a 300-byte buffer with a wrap limit of 200. outPos wraps
        // only after passing 200, so any wrap at or below 200 has at least 100 bytes of tail room.
        this.outBuffer = new byte[outThreshold * 3];
        this.outEnd = 0;
        this.outPos = 0;
        this.outMark = 0;
        this.outThreshold = outThreshold;
        this.outWrapLimit = outThreshold << 1;
        this.inBuffer = new byte[inThreshold * 3];
        this.inPos = 0;
        this.inEnd = 0;
        this.inThreshold = inThreshold;
        this.inWrapLimit = inThreshold << 1;
        // appLimit is half the buffer. processState unwraps only while appEnd is at or under it,
        // so each of those calls has at least appSize bytes of room.
        this.appBuffer = new byte[appSize * 2];
        this.appPos = 0;
        this.appEnd = 0;
        this.appLimit = appSize;
    }

    protected SslHandler(final DuplexChannel transport, final int threshold, final int appSize) {
        this(transport, threshold, threshold, appSize);
    }

    protected ByteWindow createOutputBuffer(final int size) {
        return null;
    }

    protected ByteWindow createInputBuffer(final int size) {
        return null;
    }

    protected boolean isSizeValid(final int size) {
        return false;
    }

    public void onStateChanged(final SslState state) {
    }

    protected void attachTransport() {
        // Sends the transport's data, close, read and write events to SslIoCallback, whose onData
        // starts the handshake.
        this.transport.setHandler(this.handshakeCallback);
    }

    // Drives the engine until it has to wait for input, output space or a peer event.
    void processState(final SslState newState) {
        SslState state = newState;
        boolean flush = false;
        boolean needsRead = false;
        try {
            loop:
            while (true) {
                // Written on every pass, so that SslIoCallback resumes from the state where the
                // loop stopped.
                this.state = state;
                switch (state) {
                    case NEEDS_WRAP: {
                        final int outEnd = this.outEnd;
                        int outLen;
                        // When outPos has wrapped behind unsent data, room ends at outEnd;
                        // otherwise it runs to the array end.
                        if (this.outPos < outEnd) {
                            outLen = outEnd - this.outPos;
                            // too little room left before the unsent data
                            if (outLen < this.outThreshold) {
                                break loop;
                            }
                        }
                        else {
                            outLen = this.outBuffer.length - this.outPos;
                        }
                        this.wrap(this.emptyBuffer, 0, 0, this.outBuffer, this.outPos, outLen, this.wrapResult);
                        if (this.wrapResult.bytesProduced > 0) {
                            this.outPos += this.wrapResult.bytesProduced;
                            // outMark keeps the end of the back region, so resetting outPos to the
                            // front does not hide unsent bytes from the transport.
                            this.outMark = Math.max(this.outPos, this.outMark);
                            // start over at the front once past the wrap limit
                            if (this.outPos > this.outWrapLimit) {
                                this.outPos = 0;
                            }
                            flush = true;
                        }
                        state = this.wrapResult.state;
                        break;
                    }
                    case NEEDS_UNWRAP: {
                        // Stops while decrypted data above appLimit is waiting for read to take
                        // it.
                        if (this.appEnd > this.appLimit) {
                            break loop;
                        }
                        final int inLen = this.inEnd - this.inPos;
                        if (inLen == 0) {
                            needsRead = true;
                            break loop;
                        }
                        this.unwrap(this.inBuffer, this.inPos, inLen, this.emptyBuffer, 0, 0, this.appBuffer, this.appEnd, this.appBuffer.length - this.appEnd, this.unwrapResult);
                        // Nothing consumed means the input holds no complete record. That must
                        // come with no buffered plaintext, and more transport input is needed.
                        if (this.unwrapResult.bytesConsumed == 0) {
                            if (this.unwrapResult.bytesBuffered > 0) {
                                throw new IllegalStateException();
                            }
                            // move the pending input back to the front of the buffer
                            if (this.inPos > this.inWrapLimit) {
                                // Example: inThreshold 100 gives a 300-byte buffer with limit 200.
                                // With inPos 250 and inEnd 280, the 30 pending bytes move to the
                                // front, leaving inPos 0 and inEnd 30.
                                System.arraycopy(this.inBuffer, this.inPos, this.inBuffer, 0, this.inEnd - this.inPos);
                                this.inEnd -= this.inPos;
                                this.inPos = 0;
                            }
                            needsRead = true;
                            break loop;
                        }
                        this.inPos += this.unwrapResult.bytesConsumed;
                        this.appEnd += this.unwrapResult.bytesBuffered;
                        state = this.unwrapResult.state;
                        break;
                    }
                    case READY: {
                        // Only the first READY tells the listener about the session.
                        if (!this.started) {
                            this.started = true;
                            if (this.listener != null) {
                                this.listener.onData(this.session);
                            }
                        }
                        this.paused = false;
                        // Each readEnd lets the application pull plaintext through read. The loop
                        // stops when the input is used up, when read sets paused, or when no
                        // handler is registered.
                        while (this.inEnd > this.inPos && !this.paused) {
                            final ReadCallback readHandler = this.readHandler;
                            if (readHandler == null) {
                                break;
                            }
                            readHandler.readEnd();
                        }
                        final int outEnd = this.outEnd;
                        // The write handler runs only when outPos is not wedged behind unsent data
                        // with less than outThreshold room.
                        if (this.outPos < outEnd && outEnd - this.outPos < this.outThreshold) {
                            break loop;
                        }
                        final WriteCallback writeHandler = this.writeHandler;
                        if (writeHandler != null) {
                            writeHandler.writeEnd();
                        }
                        break loop;
                    }
                    // Leaves the loop with no read request, though a write is still requested if
                    // this pass produced output.
                    case BUSY:
                    case CLOSED: {
                        break loop;
                    }
                }
            }
        }
        catch (Exception error) {
            this.transport.onError(error);
            // a reported error leaves the pending write unrequested
            flush = false;
            return;
        }
        finally {
            // Runs on a normal exit too, so any record wrapped during this pass gets sent.
            if (flush) {
                this.transport.requestWrite((WriteCallback)this.handshakeCallback, 1);
            }
        }
        // Read interest is requested only after a normal exit that ran out of input.
        if (needsRead) {
            this.transport.requestRead((ReadCallback)this.handshakeCallback, 1);
        }
    }

    @Override
    public void setHandler(final DataHandler handler) {
        // Replacing one listener with another tells the old one MIGRATE; clearing to null does
        // not.
        if (handler != this.listener) {
            if (this.listener != null && handler != null) {
                this.listener.onClosed(ShutdownMode.MIGRATE, null);
            }
            this.listener = handler;
            if (this.listener != null) {
                // A listener attached after a close receives that close. For CLOSE_READ with a
                // known session it first gets onData and then onClosed.
                if (this.closeType != null) {
                    if (this.session != null && this.closeType == ShutdownMode.CLOSE_READ) {
                        this.listener.onData(this.session);
                        this.listener.onClosed(ShutdownMode.CLOSE_READ, null);
                    }
                    else {
                        this.listener.onClosed(this.closeType, this.closeError);
                    }
                }
                else if (this.started) {
                    // Joined after the first READY, so it is notified at once, as that step would
                    // have done.
                    this.listener.onData(this.session);
                }
            }
        }
    }

    @Override
    public void requestRead(final ReadCallback handler, final int mode) {
        if (handler != this.readHandler) {
            this.readHandler = handler;
        }
    }

    @Override
    public int read(final byte[] buf, final int off, final int len) {
        int count;
        if (len == 0) {
            count = 0;
        }
        else if (this.appEnd > this.appPos) {
            final int appLen = this.appEnd - this.appPos;
            if (appLen <= len) {
                System.arraycopy(this.appBuffer, this.appPos, buf, off, appLen);
                // Fully drained: both indexes reset, so the next spill starts at the front. For
                // example, appPos 10, appEnd 30 and len 50 copy 20 bytes.
                this.appPos = 0;
                this.appEnd = 0;
                count = appLen;
            }
            else {
                System.arraycopy(this.appBuffer, this.appPos, buf, off, len);
                // Example: appPos 10, appEnd 30 and len 5 copy 5 bytes and leave appPos at 15.
                this.appPos += len;
                count = len;
            }
        }
        else {
            final int inLen = this.inEnd - this.inPos;
            if (inLen == 0) {
                this.transport.requestRead((ReadCallback)this.handshakeCallback, 1);
                count = 0;
            }
            else {
                try {
                    this.unwrap(this.inBuffer, this.inPos, inLen, buf, off, len, this.appBuffer, this.appEnd, this.appBuffer.length - this.appEnd, this.unwrapResult);
                }
                catch (Exception error) {
                    this.transport.onError(error);
                    return 0;
                }
                if (this.unwrapResult.bytesConsumed == 0) {
                    // A call that consumed nothing must not have produced any plaintext either.
                    if (this.unwrapResult.bytesProduced > 0) {
                        throw new IllegalStateException();
                    }
                    if (this.inPos > this.inWrapLimit) {
                        System.arraycopy(this.inBuffer, this.inPos, this.inBuffer, 0, this.inEnd - this.inPos);
                        this.inEnd -= this.inPos;
                        this.inPos = 0;
                    }
                    // Stops processState's READY loop from calling readEnd again until more input
                    // arrives.
                    this.paused = true;
                    this.transport.requestRead((ReadCallback)this.handshakeCallback, 1);
                    count = 0;
                }
                else {
                    this.inPos += this.unwrapResult.bytesConsumed;
                    this.appEnd += this.unwrapResult.bytesBuffered;
                    // Only the bytes placed in the caller's buffer are returned; the overflow is
                    // counted in appEnd.
                    count = this.unwrapResult.bytesProduced;
                }
            }
        }
        return count;
    }

    @Override
    public boolean isReadable() {
        return false;
    }

    @Override
    public void requestWrite(final WriteCallback handler, final int mode) {
        if (handler != this.writeHandler) {
            this.writeHandler = handler;
        }
    }

    @Override
    public int write(final byte[] buf, final int off, final int len) {
        final int outLimit = this.outEnd;
        int wrapLen;
        if (this.outPos < outLimit) {
            wrapLen = outLimit - this.outPos;
            // Too little room behind unsent data, so it asks the transport to drain and reports
            // nothing written.
            if (wrapLen < this.outThreshold) {
                this.transport.requestWrite((WriteCallback)this.handshakeCallback, 1);
                return 0;
            }
        }
        else {
            wrapLen = this.outBuffer.length - this.outPos;
        }
        try {
            this.wrap(buf, off, len, this.outBuffer, this.outPos, wrapLen, this.wrapResult);
        }
        catch (Exception error2) {
            this.transport.onError(error2);
            return 0;
        }
        if (this.wrapResult.bytesProduced > 0) {
            this.outPos += this.wrapResult.bytesProduced;
            this.outMark = Math.max(this.outPos, this.outMark);
            if (this.outPos > this.outWrapLimit) {
                this.outPos = 0;
            }
            // New ciphertext is waiting, so it registers for a transport write.
            this.transport.requestWrite((WriteCallback)this.handshakeCallback, 1);
        }
        return this.wrapResult.bytesConsumed;
    }

    @Override
    public void start() {
        try {
            // nextState chooses the state where the engine loop resumes.
            this.processState(this.nextState());
        }
        catch (Exception error2) {
            this.transport.onError(error2);
        }
    }

    @Override
    public void onError(final Exception error) {
        this.transport.onError(error);
    }

    protected abstract void wrap(final byte[] p0, final int p1, final int p2, final byte[] p3, final int p4, final int p5, final SslWrapResult p6) throws SSLException;

    protected abstract void unwrap(final byte[] p0, final int p1, final int p2, final byte[] p3, final int p4, final int p5, final byte[] p6, final int p7, final int p8, final SslUnwrapResult p9) throws SSLException;

    protected abstract SslState handshake() throws SSLException;

    protected abstract SslState nextState();
}
