/*
 * Sits between the transport and SslHandler, updating the engine's shared buffers and fields
 * directly from transport events. onData starts the handshake, readEnd fills inBuffer, writeEnd
 * drains outBuffer and onClosed records the close. Each step that changes the buffers reruns
 * processState.
 */
package io.forward;

import app.net.callbacks.CombinedHandler;
import app.net.callbacks.ShutdownMode;

class SslIoCallback implements CombinedHandler
{
    final SslHandler engine;
    
    SslIoCallback(final SslHandler engine) {
        this.engine = engine;
    }
    
    @Override
    public void onData(final Object data) {
        this.engine.session = data;
        try {
            // handshake yields the first state; if it fails, the error goes to the transport and
            // the loop does not run.
            this.engine.state = this.engine.handshake();
        }
        catch (Exception error) {
            this.engine.transport.onError(error);
            return;
        }
        this.engine.processState(this.engine.state);
    }
    
    @Override
    public int read(final byte[] buf, final int low, final int high, final int hint, final int mode) {
        return 0;
    }
    
    @Override
    public void readEnd() {
        // Reads into the free tail of inBuffer; a read of zero bytes leaves everything untouched.
        final int size = this.engine.transport.read(this.engine.inBuffer, this.engine.inEnd, this.engine.inBuffer.length - this.engine.inEnd);
        if (size != 0) {
            this.engine.inEnd += size;
            if (this.engine.inEnd == this.engine.inBuffer.length) {
                // With the buffer full, read interest stops; processState requests it again when
                // it runs out of input.
                this.engine.transport.requestRead(null, 0);
            }
            this.engine.processState(this.engine.state);
        }
    }
    
    @Override
    public boolean onReadError(final Exception error) {
        return false;
    }
    
    @Override
    public int write(final byte[] buf, final int low, final int high, final int hint, final int mode) {
        return 0;
    }
    
    @Override
    public void writeEnd() {
        // Nothing pending: a closed engine starts the transport, and otherwise write interest is
        // dropped.
        if (this.engine.outEnd == this.engine.outMark) {
            if (this.engine.state == SslState.CLOSED) {
                this.engine.transport.start();
            }
            else {
                this.engine.transport.requestWrite(null, 0);
            }
            return;
        }
        final int size = this.engine.transport.write(this.engine.outBuffer, this.engine.outEnd, this.engine.outMark - this.engine.outEnd);
        if (size != 0) {
            final SslHandler engine = this.engine;
            engine.outEnd += size;
            // all data up to the mark is sent; continue with the part written at the front
            if (this.engine.outEnd == this.engine.outMark && this.engine.outEnd > this.engine.outPos) {
                this.engine.outMark = this.engine.outPos;
                this.engine.outEnd = 0;
            }
            if (this.engine.outEnd == this.engine.outMark) {
                if (this.engine.state == SslState.CLOSED) {
                    this.engine.transport.start();
                    return;
                }
                this.engine.transport.requestWrite(null, 0);
            }
            // Sending freed room, so the engine may now wrap more or run the application's write
            // handler.
            this.engine.processState(this.engine.state);
        }
    }
    
    @Override
    public boolean onWriteError(final Exception error) {
        return false;
    }
    
    @Override
    public void onClosed(final ShutdownMode type, final Exception error) {
        // Stored so that SslHandler.setHandler can replay the close later.
        this.engine.closeType = type;
        this.engine.closeError = error;
        if (this.engine.listener != null) {
            this.engine.listener.onClosed(type, error);
        }
    }
}
