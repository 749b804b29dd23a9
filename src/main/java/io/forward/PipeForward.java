/*
 * A pipe that starts the channel it was given once it has been closed and drained. link uses it to
 * carry bytes from the in-channel to the out-channel.
 */
package io.forward;

import app.net.callbacks.DuplexChannel;
import app.net.callbacks.ReadSource;
import app.net.callbacks.WriteSink;

class PipeForward extends CircularPipe
{
    private final DuplexChannel target;
    
    PipeForward(final ReadSource source, final WriteSink sink, final int bufferSize, final int threshold, final DuplexChannel target) {
        super(source, sink, bufferSize, threshold);
        this.target = target;
    }
    
    @Override
    protected void onFinished() {
        this.target.start();
    }
}
