/*
 * Passes close events through unchanged, but gives the wrapped handler its owning stream's context
 * in place of the session on data events.
 */
package io.forward;

import app.net.callbacks.DataHandler;
import app.net.callbacks.ShutdownMode;

class ContextListener implements DataHandler
{
    /**
     * ContextStream.setHandler sets this, and it must be non-null before any event arrives.
     */
    DataHandler listener;
    final ContextStream owner;
    
    ContextListener(final ContextStream owner) {
        this.owner = owner;
    }
    
    @Override
    public void onData(final Object session) {
        this.listener.onData(this.owner.context);
    }
    
    @Override
    public void onClosed(final ShutdownMode type, final Exception error) {
        this.listener.onClosed(type, error);
    }
}
