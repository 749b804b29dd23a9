/*
 * Acts as the session side for a TcpChannel buffer that the factory builds at construction. Buffer
 * events mark a direction ready, and the handler's setReadEnabled and setWriteEnabled record its
 * interest. Whenever both hold for a direction while active, finish() is called. Each execute pass
 * gives the handler a ChannelReader or ChannelWriter that copies straight out of or into the
 * buffer. Close events move closeState from null through CLOSE_READ to CLOSE_BOTH or TERMINATE and
 * are passed to the current handler; if the handler throws, the buffer is flushed.
 */
package app.channel;

import app.buffer2.TcpChannel;
import app.event.SessionFactory;
import app.event.SessionListener;
import net.pelvito.FlagTask;
import session.CloseReason;
import session.SessionHandler;

import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Exposes a buffer to a session handler through byte channels and dispatches
 * reads and writes according to the handler's interests.
 */
public class ChannelSession extends FlagTask implements session.SessionListener, SessionListener
{
    /**
     * Last exception thrown by the handler; passed on when shutdown is not graceful.
     */
    private Exception error = null;

    protected final TcpChannel buffer;

    private final Object attachment;
    private final ReadableByteChannel readChannel;
    private final WritableByteChannel writeChannel;

    private SessionHandler handler;
    /**
     * Package-visible and volatile because ChannelReader and ChannelWriter check it, and
     * closeState, before touching the buffer.
     */
    volatile boolean started;
    /**
     * Readiness reported by the buffer; readInterest and writeInterest hold what the handler asked
     * for.
     */
    private boolean readable;
    private boolean writable;
    private volatile boolean readInterest;
    private volatile boolean writeInterest;
    private volatile boolean active;

    volatile CloseReason closeState;


    public ChannelSession(Object attachment, SessionFactory factory)
    {
        buffer = factory.createBuffer(this);
        this.attachment = attachment;
        readChannel = new ChannelReader(this);
        writeChannel = new ChannelWriter(this);
        handler = null;
        started = false;
        readable = false;
        writable = false;
        readInterest = false;
        writeInterest = false;
        active = true;
        closeState = null;
    }


    public ChannelSession(SessionFactory factory)
    {
        this(null, factory);
    }


    public final void setPaused(boolean val)
    {
        if (active == val)
        {
            active = !val;
            // Resuming calls finish() at once if a direction was left both wanted and ready.
            if (active && (readInterest && readable || writeInterest && writable))
            {
                finish();
            }
        }
    }


    @Override
    protected final void execute()
    {
        if (buffer != null)
        {
            // Skips the pass unless a handler is set, the session has started, nothing has closed,
            // and it is not paused.
            if (handler != null && closeState == null && started && active)
            {
                // Offers the read channel only while the buffer reports not connected; if that
                // changes during the call, readable stays false.
                if (readInterest && !buffer.isConnected())
                {
                    readable = false;
                    try
                    {
                        handler.setReadChannel(readChannel);
                    }
                    catch (Exception x)
                    {
                        // A handler failure is stored, the buffer is flushed, and the rest of the
                        // pass is skipped.
                        error = x;
                        buffer.flush();
                        return;
                    }
                    if (!buffer.isConnected())
                    {
                        readable = true;
                    }
                }
                // Same for writing, gated on isFinished instead.
                if (writeInterest && !buffer.isFinished())
                {
                    writable = false;
                    try
                    {
                        handler.setWriteChannel(writeChannel);
                    }
                    catch (Exception x)
                    {
                        error = x;
                        buffer.flush();
                        return;
                    }
                    if (!buffer.isFinished())
                    {
                        writable = true;
                    }
                }
                // Still wanted and ready after the handler returned, so finish() is called again.
                if ((readInterest && readable || writeInterest && writable) && active)
                {
                    finish();
                }
            }
        }
    }


    @Override
    protected final void migrate()
    {
        // Only a handler that has not seen a full close or termination is told about the
        // migration.
        if (handler != null && (closeState == null || closeState == CloseReason.CLOSE_READ))
        {
            try
            {
                handler.onClosed(CloseReason.MIGRATE, null);
            }
            catch (Exception x)
            {
                error = x;
                buffer.flush();
            }
        }
    }


    @Override
    protected boolean handleError(Exception x)
    {
        return false;
    }


    @Override
    public final void setHandler(SessionHandler handler)
    {
        if (this.handler != handler)
        {
            // The outgoing handler gets MIGRATE unless the session is already fully closed.
            if (this.handler != null && (closeState == null || closeState == CloseReason.CLOSE_READ))
            {
                try
                {
                    this.handler.onClosed(CloseReason.MIGRATE, null);
                }
                catch (Exception x)
                {
                    error = x;
                    buffer.flush();
                }
            }
            this.handler = handler;
            if (this.handler != null)
            {
                // The new handler is attached only after start; otherwise onStart attaches it.
                if (started)
                {
                    try
                    {
                        this.handler.onAttached(this, attachment);
                    }
                    catch (Exception x)
                    {
                        error = x;
                        buffer.flush();
                        return;
                    }
                }
                // If the session is already closing, the new handler is told its current
                // closeState at once.
                if (closeState != null)
                {
                    try
                    {
                        this.handler.onClosed(closeState, null);
                    }
                    catch (Exception x)
                    {
                        error = x;
                        buffer.flush();
                    }
                }
                if ((readInterest && readable || writeInterest && writable) && active)
                {
                    finish();
                }
            }
        }
    }


    @Override
    public final void setReadEnabled(boolean val)
    {
        if (this.readInterest != val)
        {
            this.readInterest = val;
            if (val && readable && handler != null && active)
            {
                finish();
            }
        }
    }


    @Override
    public final void setWriteEnabled(boolean val)
    {
        if (this.writeInterest != val)
        {
            this.writeInterest = val;
            // Unlike setReadEnabled, this does not require a handler.
            if (val && writable & active)
            {
                finish();
            }
        }
    }


    @Override
    public final void close()
    {
        if (buffer != null)
        {
            buffer.shutdown();
        }
    }


    @Override
    public final void onError(Exception x)
    {
        if (buffer != null)
        {
            buffer.flush();
        }
    }


    @Override
    public final void onStart()
    {
        // Set before the handler is attached so that the channels report open during onAttached.
        started = true;
        onAttach(attachment);
        if (handler != null)
        {
            try
            {
                this.handler.onAttached(this, attachment);
            }
            catch (Exception x)
            {
                // A failed attach terminates the session. Errors from the follow-up notifications
                // are swallowed so that both are attempted.
                buffer.flush();
                closeState = CloseReason.TERMINATE;
                try
                {
                    onStateChange(closeState, x);
                }
                catch (Throwable x2)
                {
                }
                try
                {
                    handler.onClosed(closeState, x);
                }
                catch (Throwable x3)
                {
                }
            }
        }
    }


    @Override
    public final void onReadable()
    {
        readable = true;
        if (readInterest && active)
        {
            finish();
        }
    }


    @Override
    public final void onWritable()
    {
        writable = true;
        if (writeInterest && active)
        {
            finish();
        }
    }


    @Override
    public final void onCloseRequest()
    {
        // Only the first close request counts: it marks the read side closed, and it escalates to
        // TERMINATE if the handler throws.
        if (closeState == null)
        {
            closeState = CloseReason.CLOSE_READ;
            if (handler != null)
            {
                try
                {
                    onStateChange(closeState, null);
                    handler.onClosed(closeState, null);
                }
                catch (Exception x)
                {
                    buffer.flush();
                    closeState = CloseReason.TERMINATE;
                    try
                    {
                        onStateChange(closeState, x);
                    }
                    catch (Throwable x2)
                    {
                    }
                    try
                    {
                        handler.onClosed(closeState, x);
                    }
                    catch (Throwable x3)
                    {
                    }
                }
            }
        }
    }


    @Override
    public final void shutdown(boolean graceful)
    {
        onClosing();
        // A session already at CLOSE_BOTH or TERMINATE ignores shutdown. Otherwise, a graceful
        // shutdown gives CLOSE_BOTH with no error and a forced one gives TERMINATE with the stored
        // error.
        if (closeState == null || closeState == CloseReason.CLOSE_READ)
        {
            closeState = graceful ? CloseReason.CLOSE_BOTH : CloseReason.TERMINATE;
            try
            {
                onStateChange(closeState, graceful ? null : error);
            }
            catch (Throwable x)
            {
            }
            if (handler != null)
            {
                try
                {
                    handler.onClosed(closeState, graceful ? null : error);
                }
                catch (Throwable x)
                {
                }
            }
            finish(true);
        }
    }


    /**
     * Called from onStart before the handler attaches.
     */
    protected void onAttach(Object attachment)
    {
    }


    /**
     * Called by ChannelReader with each byte count it copies out of the buffer.
     */
    protected void onRead(int size)
    {
    }


    /**
     * Called by ChannelWriter with each byte count it copies into the buffer.
     */
    protected void onWrite(int size)
    {
    }


    protected void onStateChange(CloseReason closeState, Throwable x)
    {
    }


    protected void onClosing()
    {
    }
}
