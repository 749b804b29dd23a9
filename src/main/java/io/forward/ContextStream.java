/*
 * Wraps a channel and forwards every read, write, start and error call to it unchanged. The
 * exception is handler registration: it goes through a ContextListener, so data events deliver
 * this stream's context object rather than the inner channel's session.
 */
package io.forward;

import app.net.callbacks.DataHandler;
import app.net.callbacks.DuplexChannel;
import app.net.callbacks.ReadCallback;
import app.net.callbacks.WriteCallback;

public class ContextStream implements DuplexChannel
{
    private final DuplexChannel stream;
    /**
     * Package-private so that ContextListener can read it.
     */
    final Object context;
    private final ContextListener contextListener;
    
    public ContextStream(final DuplexChannel stream, final Object context) {
        this.stream = stream;
        this.context = context;
        this.contextListener = new ContextListener(this);
    }
    
    @Override
    public void setHandler(final DataHandler handler) {
        // The listener field is updated even when it is cleared.
        this.contextListener.listener = handler;
        // The inner channel gets either the relay or null. With null it stops notifying entirely
        // instead of calling a relay whose listener is empty.
        this.stream.setHandler((handler == null) ? null : this.contextListener);
    }
    
    @Override
    public void requestRead(final ReadCallback handler, final int mode) {
        this.stream.requestRead(handler, mode);
    }
    
    @Override
    public int read(final byte[] buf, final int low, final int high) {
        return this.stream.read(buf, low, high);
    }
    
    @Override
    public boolean isReadable() {
        return this.stream.isReadable();
    }
    
    @Override
    public void requestWrite(final WriteCallback handler, final int mode) {
        this.stream.requestWrite(handler, mode);
    }
    
    @Override
    public int write(final byte[] buf, final int low, final int high) {
        return this.stream.write(buf, low, high);
    }
    
    @Override
    public void start() {
        this.stream.start();
    }
    
    @Override
    public void onError(final Exception error) {
        this.stream.onError(error);
    }
}
