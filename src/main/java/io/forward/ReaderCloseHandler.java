/*
 * Handles close events from the channel that a pipe reads from. A read-side close asks the pipe to
 * finish after it drains, and a termination passes the error on to the other channel.
 */
package io.forward;

import app.net.callbacks.DataHandler;
import app.net.callbacks.DuplexChannel;
import app.net.callbacks.ShutdownMode;

class ReaderCloseHandler implements DataHandler
{
    private final CircularPipe pipe;
    private final DuplexChannel stream;
    
    ReaderCloseHandler(final CircularPipe pipe, final DuplexChannel stream) {
        this.pipe = pipe;
        this.stream = stream;
    }
    
    @Override
    public void onData(final Object session) {
    }
    
    @Override
    public void onClosed(final ShutdownMode type, final Exception error) {
        switch (type) {
            case TERMINATE: {
                this.stream.onError(error);
                break;
            }
            // Data events and any other shutdown type are ignored.
            case CLOSE_READ: {
                this.pipe.requestClose();
                break;
            }
        }
    }
}
