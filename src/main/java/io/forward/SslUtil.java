/*
 * Helpers for sending a byte prefix, wrapping a stream with a session, and joining two channels.
 * The two stream factories return a plain ContextStream when the byte array is empty. link builds
 * one pipe per direction and installs the close handlers that finish each pipe.
 */
package io.forward;

import app.net.callbacks.DuplexChannel;

public class SslUtil
{
    public static void writeBytes(final DuplexChannel stream, final byte[] bytes) {
        // With no bytes there is nothing to write, so the stream is started at once.
        if (bytes.length == 0) {
            stream.start();
        }
        else {
            // The writer registers itself in its constructor, so no reference is kept.
            new ByteArrayWriter(stream, bytes, 0, bytes.length);
        }
    }
    
    public static DuplexChannel createStream(final DuplexChannel stream, final Object session, final byte[] bytes) {
        return (bytes.length == 0) ? new ContextStream(stream, session) : new DirectForwarder(stream, false, session, bytes, 0, bytes.length);
    }
    
    public static DuplexChannel createDelayedStream(final DuplexChannel stream, final Object session, final byte[] bytes) {
        return (bytes.length == 0) ? new ContextStream(stream, session) : new BufferedForwarder(stream, false, session, bytes, 0, bytes.length);
    }
    
    public static void link(final DuplexChannel inStream, final DuplexChannel outStream, final int bufferSize, final int threshold) {
        // The forward pipe copies inStream to outStream and starts outStream when it finishes; the
        // reverse pipe does the opposite.
        final CircularPipe forwarder = new PipeForward(inStream, outStream, bufferSize, threshold, outStream);
        final CircularPipe reverser = new PipeBackward(outStream, inStream, bufferSize, threshold, inStream);
        // A CLOSE_READ on a channel drains the pipe that reads from it, and a TERMINATE passes the
        // error to the other channel.
        inStream.setHandler(new ReaderCloseHandler(forwarder, outStream));
        outStream.setHandler(new WriterCloseHandler(reverser, inStream));
    }
}
