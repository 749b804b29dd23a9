/*
 * Handles close events from the out-side channel for link's reverse pipe. A read-side close asks
 * the pipe to finish after draining, and a termination reports the error to the in-side channel.
 */
package io.forward;

import app.net.callbacks.DataHandler;
import app.net.callbacks.DuplexChannel;
import app.net.callbacks.ShutdownMode;

class WriterCloseHandler implements DataHandler
{
    private final CircularPipe pipe;
    private final DuplexChannel stream;
    
    WriterCloseHandler(final CircularPipe pipe, final DuplexChannel stream) {
        this.pipe = pipe;
        this.stream = stream;
    }
    
    @Override
    public void onData(final Object session) {
    }
    
    @Override
    public void onClosed(final ShutdownMode type, final Exception error) {
        // Data events and any other shutdown type are ignored.
        switch (type) {
            case CLOSE_READ: {
                this.pipe.requestClose();
                break;
            }
            case TERMINATE: {
                this.stream.onError(error);
                break;
            }
        }
    }
}
