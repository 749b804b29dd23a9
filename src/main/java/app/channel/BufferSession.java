/*
 * Links a TcpChannel buffer to a session whose listener hands over byte channels. Buffer events
 * set readiness flags and ask the listener to enable the matching direction. The listener then
 * passes channels that this class drains the buffer into or fills it from. A buffer given at
 * construction is used directly; otherwise the factory builds it when a listener attaches. Close
 * and error events from both sides are folded into outputClosed, inputClosed and terminated, with
 * each transition reported through onStateChange.
 */
package app.channel;

import app.buffer2.TcpChannel;
import app.event.SessionFactory;
import app.event.SessionListener;
import session.CloseReason;
import session.SessionHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Session handler that moves data between the session's channels and a buffer,
 * optionally created on attachment by a factory.
 */
public class BufferSession implements SessionHandler, SessionListener
{
    private SessionFactory factory;
    protected TcpChannel buffer;

    /**
     * Set by onAttached; until then, state changes are only recorded and are replayed on
     * attachment.
     */
    private session.SessionListener listener;
    private Object attachment;
    private boolean started;
    private boolean attached;
    private boolean readReady;
    private boolean writeReady;
    private boolean outputClosed;
    private boolean inputClosed;
    private boolean terminated;
    /**
     * False while paused; every enable request sent to the listener is gated by it.
     */
    private boolean active;

    /**
     * Kept from fail or a TERMINATE close so that a later attach or forced shutdown can pass it to
     * the listener.
     */
    private Exception error;


    public BufferSession(TcpChannel buffer)
    {
        this(null, buffer);
    }


    public BufferSession(SessionFactory factory)
    {
        this(factory, null);
    }


    private BufferSession(SessionFactory factory, TcpChannel buffer)
    {
        this.factory = factory;
        this.buffer = buffer;
        listener = null;
        attachment = null;
        started = false;
        attached = false;
        readReady = false;
        writeReady = false;
        outputClosed = false;
        inputClosed = false;
        terminated = false;
        active = true;

        error = null;
    }


    public final void fail(Exception x)
    {
        // Runs once, because terminated blocks repeated failures and later close handling. With no
        // buffer yet, the factory is reset instead of flushing.
        if (!terminated)
        {
            terminated = true;
            error = x;
            if (listener != null)
            {
                listener.onError(x);
            }
            if (buffer != null)
            {
                buffer.flush();
            }
            else if (factory != null)
            {
                factory.reset();
            }
            onStateChange(CloseReason.TERMINATE, x);
        }
    }


    public final void setPaused(boolean val)
    {
        // Acts only on a real change (active and pausing, or paused and resuming), then sends both
        // enable flags again.
        if (active == val)
        {
            active = !val;
            if (listener != null)
            {
                listener.setWriteEnabled(writeReady && active);
                listener.setReadEnabled(readReady && active);
            }
        }
    }


    @Override
    public final void onStart()
    {
        started = true;
        // onAttach runs once onStart and onAttached have both happened, from whichever arrives
        // second.
        if (attached)
        {
            onAttach(attachment);
        }
    }


    @Override
    public final void onReadable()
    {
        // Data waiting in the buffer means the session wants to write it out, so the write side is
        // enabled.
        writeReady = true;
        if (listener != null)
        {
            listener.setWriteEnabled(writeReady && active);
        }
    }


    @Override
    public final void onWritable()
    {
        // Room in the buffer means the session can read more from its channel, so the read side is
        // enabled.
        readReady = true;
        if (listener != null)
        {
            listener.setReadEnabled(readReady && active);
        }
    }


    @Override
    public final void onCloseRequest()
    {
        if (outputClosed)
        {
            System.err.println("Should never happen!");
        }
        else if (!terminated)
        {
            // Closes the outgoing side; the reported reason becomes CLOSE_BOTH if input had
            // already closed.
            outputClosed = true;
            if (listener != null)
            {
                listener.close();
            }
            onStateChange(inputClosed ? CloseReason.CLOSE_BOTH : CloseReason.CLOSE_WRITE, null);
        }
    }


    @Override
    public final void shutdown(boolean graceful)
    {
        onClosing();
        // Dropping the buffer turns later channel callbacks into no-ops.
        buffer = null;
        // A graceful shutdown after input has closed finishes the output side. Any other shutdown,
        // including a graceful one with input still open, terminates with the stored error.
        if (graceful && inputClosed)
        {
            if (!outputClosed && !terminated)
            {
                outputClosed = true;
                if (listener != null)
                {
                    listener.close();
                }
                onStateChange(CloseReason.CLOSE_BOTH, null);
            }
        }
        else if (!terminated)
        {
            terminated = true;
            if (listener != null)
            {
                listener.onError(error);
            }
            onStateChange(CloseReason.TERMINATE, null);
        }
    }


    @Override
    public final void onAttached(session.SessionListener listener, Object attachment)
    {
        this.listener = listener;
        this.attachment = attachment;
        // Replays what happened before attachment: a termination is reported as its error, and a
        // closed output as close.
        if (terminated)
        {
            listener.onError(error);
        }
        else
        {
            if (outputClosed)
            {
                listener.close();
            }

            // The factory is cleared after use, so createBuffer runs only once and later close
            // paths no longer reset it.
            if (factory != null)
            {
                buffer = factory.createBuffer(this);
                factory = null;
            }
            attached = true;
            if (started)
            {
                onAttach(this.attachment);
            }
            listener.setReadEnabled(readReady && active);
            listener.setWriteEnabled(writeReady && active);
        }
    }


    @Override
    public final void setReadChannel(ReadableByteChannel channel)
        throws IOException
    {
        if (buffer != null)
        {
            if (listener != null)
            {
                readReady = false;
                int size;
                // Keeps reading while a write buffer is offered and getAvailable reports a
                // positive count, passing each count to onRead. The channel's own return value is
                // not checked.
                do
                {
                    ByteBuffer byteBuffer = buffer.getWriteBuffer();
                    if (byteBuffer != null)
                    {
                        channel.read(byteBuffer);
                        size = buffer.getAvailable();
                        if (size > 0)
                        {
                            onRead(size);
                        }
                    }
                    else
                    {
                        size = 0;
                    }
                }
                while (size > 0);
                // Read readiness is set again only if the buffer is not finished after the loop.
                if (!buffer.isFinished())
                {
                    readReady = true;
                }
                listener.setReadEnabled(readReady && active);
            }
        }
    }


    @Override
    public final void setWriteChannel(WritableByteChannel channel)
        throws IOException
    {
        if (buffer != null)
        {
            if (listener != null)
            {
                // Mirrors setReadChannel: it drains getReadBuffer into the channel while getWindow
                // stays positive, and re-arms unless the buffer is connected.
                writeReady = false;
                int size;
                do
                {
                    ByteBuffer byteBuffer = buffer.getReadBuffer();
                    if (byteBuffer != null)
                    {
                        channel.write(byteBuffer);
                        size = buffer.getWindow();
                        if (size > 0)
                        {
                            onWrite(size);
                        }
                    }
                    else
                    {
                        size = 0;
                    }
                }
                while (size > 0);
                if (!buffer.isConnected())
                {
                    writeReady = true;
                }
                listener.setWriteEnabled(writeReady && active);
            }
        }
    }


    @Override
    public final void onClosed(CloseReason closeState, Exception x)
    {
        switch (closeState)
        {
            case CLOSE_READ:
                // Input closed: shuts down the buffer, or resets the factory if there is no buffer
                // yet.
                if (!inputClosed && !terminated)
                {
                    inputClosed = true;
                    if (buffer != null)
                    {
                        buffer.shutdown();
                    }
                    else if (factory != null)
                    {
                        factory.reset();
                    }
                    onStateChange(outputClosed ? CloseReason.CLOSE_BOTH : CloseReason.CLOSE_READ, null);
                }
                break;
            case CLOSE_WRITE:
                // An output close that this session did not make is handled as termination,
                // reported with a null error.
                if (!outputClosed && !terminated)
                {
                    terminated = true;
                    if (listener != null)
                    {
                        listener.onError(null);
                    }
                    if (buffer != null)
                    {
                        buffer.flush();
                    }
                    else if (factory != null)
                    {
                        factory.reset();
                    }
                    onStateChange(CloseReason.TERMINATE, x);
                }
                break;
            case CLOSE_BOTH:
                // With output still open this counts as termination; with output closed, it closes
                // the input side as in CLOSE_READ.
                if (!terminated)
                {
                    if (!outputClosed)
                    {
                        terminated = true;
                        if (listener != null)
                        {
                            listener.onError(null);
                        }
                        if (buffer != null)
                        {
                            buffer.flush();
                        }
                        onStateChange(CloseReason.TERMINATE, x);
                    }
                    else if (!inputClosed)
                    {
                        inputClosed = true;
                        if (buffer != null)
                        {
                            buffer.shutdown();
                        }
                        else if (factory != null)
                        {
                            factory.reset();
                        }
                        onStateChange(outputClosed ? CloseReason.CLOSE_BOTH : CloseReason.CLOSE_READ, null);
                    }
                }
                break;
            case TERMINATE:
                // Same steps as fail, driven from the session side.
                if (!terminated)
                {
                    terminated = true;
                    error = x;
                    if (listener != null)
                    {
                        listener.onError(x);
                    }
                    if (buffer != null)
                    {
                        buffer.flush();
                    }
                    else if (factory != null)
                    {
                        factory.reset();
                    }
                    onStateChange(CloseReason.TERMINATE, x);
                }
                break;
            // Other reasons, such as MIGRATE, change nothing.
            default:
                break;
        }
    }


    /**
     * Called once the session has both started and attached; attachment is the object given to
     * onAttached.
     */
    protected void onAttach(Object attachment)
    {
    }


    /**
     * Receives each positive count from the loop in setReadChannel.
     */
    protected void onRead(int size)
    {
    }


    @Override
    public boolean handleReadError(IOException x)
    {
        return false;
    }


    /**
     * Receives each positive count from the loop in setWriteChannel.
     */
    protected void onWrite(int size)
    {
    }


    @Override
    public boolean handleWriteError(IOException x)
    {
        return false;
    }


    /**
     * Receives each closing transition, with TERMINATE carrying the error where one is known.
     */
    protected void onStateChange(CloseReason closeState, Throwable x)
    {
    }


    /**
     * Runs first in shutdown, while the buffer is still set.
     */
    protected void onClosing()
    {
    }
}
