/*
 * Drives one non-blocking TCP connection on a selector. onSelect opens and connects the channel,
 * or adopts an accepted one, and registers it. onKey then dispatches ready connect, read and write
 * events to the subclass callbacks through guarded channel wrappers, which record end of stream
 * and the last I/O error. The interestOps mask is shared between the selector thread and callers
 * of setReadEnabled and setWriteEnabled, so every change to it is made under the object's lock and
 * pushed to the current key. The readEnabled and writeEnabled flags track which halves of the
 * connection are still open, and requestClose and onError only set flags and hand over the update
 * task, which does the actual shutdown.
 */
package net.zennedor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.atomic.AtomicInteger;
import net.pelvito.FixedTask;
import net.pelvito.SelectorTask;
import session.CloseReason;

/**
 * Abstract class used for sockets.
 * 
 * 
 */
public abstract class NioSocket extends SelectorTask
{
    private static final AtomicInteger counter = null;
    private final String host;
    private final InetAddress localAddress;
    private final int port;
    private final InetSocketAddress remoteAddress;
    private final FixedTask updateTask;
    /**
     * Package-private so UpdateTask can close its socket; stays null until onSelect opens it when
     * the socket was built from an address.
     */
    SocketChannel channel;
    private volatile SelectionKey selectionKey;
    /**
     * Makes onConnected fire once, whether the connection completes inside onSelect or later
     * through OP_CONNECT in onKey.
     */
    private boolean connected;
    /**
     * True until input reaches end of stream or the socket is terminated; once false,
     * setReadEnabled can no longer turn OP_READ on.
     */
    volatile boolean readEnabled;
    volatile boolean writeEnabled;
    /**
     * Set by requestClose(true) and onError and never reset here; UpdateTask uses it to choose
     * full termination over an output shutdown.
     */
    volatile boolean closing;
    /**
     * Passed to onClose by UpdateTask on termination; stays null for a plain requested close.
     */
    volatile Exception failure;
    /**
     * Kept apart from the key so the mask survives when onSelect cancels the key and registers
     * again.
     */
    private volatile int interestOps;
    private final int receiveBufferSize;
    private final int sendBufferSize;
    /**
     * onKey compares a caught exception with this wrapper's readError to tell a channel read error
     * from any other exception thrown by onRead.
     */
    private GuardedReadChannel readChannel;
    private GuardedWriteChannel writeChannel;

    /**
     * Constructs a new <code>NioSocket</code>.
     * 
     * @param host
     *            the host address.
     * @param port
     *            the port number.
     */
    protected NioSocket(String host, int port)
    {
        // The checks run before delegating, so a null host throws NullPointerException, and port 0
        // or 65536 throws IllegalArgumentException; onSelect resolves the host only when it
        // connects.
        this(null, null, (String) requireNonNull(host), requirePort(port), -1, -1);
    }

    /**
     * Constructs a new <code>NioSocket</code>.
     * 
     * @param address
     *            the host address.
     * @param port
     *            the port number.
     */
    protected NioSocket(InetAddress address, int port)
    {
        this(null, (InetAddress) requireNonNull(address), null, requirePort(port), -1, -1);
    }

    /**
     * Constructs a new <code>NioSocket</code>.
     * 
     * @param address
     *            the remote socket address
     */
    protected NioSocket(InetSocketAddress address)
    {
        // Port 0 is passed because the socket address carries its own port and onSelect uses it as
        // given.
        this((InetSocketAddress) requireNonNull(address), null, null, 0, -1, -1);
    }

    /**
     * Constructs a new <code>NioSocket</code>.
     * 
     * @param address
     *            the host address.
     * @param port
     *            the port number.
     * @param buffersize
     *            size of send- and receive buffer.
     */
    protected NioSocket(InetAddress address, int port, int buffersize)
    {
        // The same size is used for both buffers; a value of 0 or less keeps the system default,
        // because onSelect only applies positive sizes.
        this(null, (InetAddress) requireNonNull(address), null, requirePort(port), buffersize, buffersize);
    }

    /**
     * The public constructors give exactly one of remoteAddress, localAddress or host. onSelect
     * prefers host, then localAddress with port, then remoteAddress. The read and write wrappers
     * stay null until onSelect opens the channel.
     */
    private NioSocket(InetSocketAddress remoteAddress, InetAddress localAddress, String host, int port,
            int receiveBufferSize, int sendBufferSize)
    {
        this.host = host;
        this.localAddress = localAddress;
        this.port = port;
        this.remoteAddress = remoteAddress;
        this.updateTask = new UpdateTask(this);
        this.channel = null;
        this.selectionKey = null;
        this.connected = false;
        this.readEnabled = true;
        this.writeEnabled = true;
        this.closing = false;
        this.failure = null;
        this.interestOps = 0;
        this.receiveBufferSize = receiveBufferSize;
        this.sendBufferSize = sendBufferSize;
    }

    private static Object requireNonNull(Object o)
    {
        if(o == null)
            throw new NullPointerException();
        return o;
    }

    private static int requirePort(int port)
    {
        // Accepts 1 through 65535.
        if(port <= 0 || port > 65535)
            throw new IllegalArgumentException();
        return port;
    }

    /**
     * Constructs a new <code>NioSocket</code>.
     * 
     * @param chan
     *            the accepted socket channel.
     */
    protected NioSocket(SocketChannel chan)
    {
        // The channel already exists, so the wrappers are made here, and onSelect only checks
        // isConnected instead of opening and connecting. Buffer sizes are -1, so none are applied.
        this.host = null;
        this.localAddress = null;
        this.port = 0;
        this.remoteAddress = null;
        this.updateTask = new UpdateTask(this);
        this.channel = chan;
        this.readChannel = new GuardedReadChannel(this, channel);
        this.writeChannel = new GuardedWriteChannel(this, channel);
        this.selectionKey = null;
        this.connected = false;
        this.readEnabled = true;
        this.writeEnabled = true;
        this.closing = false;
        this.failure = null;
        this.interestOps = 0;
        this.receiveBufferSize = -1;
        this.sendBufferSize = -1;
    }

    /**
     * Socket intialization method.
     */
    @Override
    protected final void onSelect(Selector selector)
    {
        // Each call registers the channel with the given selector, cancelling any earlier key
        // first. Only the first call on an address-built socket opens and connects the channel.
        // Any exception terminates the socket through fail.
        try
        {
            boolean connect = false;
            if(channel == null)
            {
                channel = SocketChannel.open();
                try
                {
                    // Sizes are set before connect. A failure here only prints the stack trace,
                    // and the connect goes ahead.
                    if(receiveBufferSize > 0)
                        channel.socket().setReceiveBufferSize(receiveBufferSize);
                } catch(Exception e)
                {
                    e.printStackTrace();
                }
                try
                {
                    if(sendBufferSize > 0)
                        channel.socket().setSendBufferSize(sendBufferSize);
                } catch(Exception e)
                {
                    e.printStackTrace();
                }
                // Built here because no channel existed at construction time.
                this.readChannel = new GuardedReadChannel(this, channel);
                this.writeChannel = new GuardedWriteChannel(this, channel);
                channel.configureBlocking(false);
                // A non-blocking connect returns true only when the connection completes at once.
                // Otherwise it returns false, and onKey must call finishConnect when OP_CONNECT is
                // ready.
                connect = channel.connect(host == null ? localAddress == null ? remoteAddress : new InetSocketAddress(
                        localAddress, port) : new InetSocketAddress(host, port));
            } else
            {
                channel.configureBlocking(false);
                // An adopted channel's connected state is taken as it is.
                connect = channel.isConnected();
            }
            // The lock matches setReadEnabled and setWriteEnabled. Only the OP_CONNECT bit is
            // changed here, so read and write bits set earlier are carried onto the new key.
            // interestOps starts at 0, so read and write events arrive only after
            // setReadEnabled(true) or setWriteEnabled(true).
            synchronized(this)
            {
                if(!connect)
                    interestOps |= SelectionKey.OP_CONNECT;
                else
                    interestOps &= ~SelectionKey.OP_CONNECT;
                if(selectionKey != null)
                    try
                    {
                        selectionKey.cancel();
                    } catch(Throwable t)
                    {
                    }
                selectionKey = channel.register(selector, interestOps, this);
            }
            // The connected check keeps onConnected from firing again when onSelect runs a second
            // time.
            if(connect && !connected)
            {
                connected = true;
                onConnected((InetSocketAddress) channel.socket().getLocalSocketAddress(), (InetSocketAddress) channel
                        .socket().getRemoteSocketAddress());
            }
        } catch(Exception e)
        {
            fail(e);
        }
    }

    /**
     * Handles the ready connect, read and write operations of the socket.
     */
    @Override
    protected final void onKey(SelectionKey key)
    {
        // ops stays 0 if the key was cancelled, so no handler below runs.
        int ops = 0;
        try
        {
            ops = key.readyOps();
        } catch(CancelledKeyException e)
        {
        }
        if((ops & SelectionKey.OP_CONNECT) != 0)
        {
            if(!connected)
            {
                try
                {
                    // finishConnect returns false while the connection is still pending;
                    // OP_CONNECT then stays set and the next ready event retries. A refused
                    // connection throws and terminates the socket.
                    if(channel.finishConnect())
                    {
                        connected = true;
                        synchronized(this)
                        {
                            interestOps &= ~SelectionKey.OP_CONNECT;
                            if(key != null)
                                key.interestOps(interestOps);
                        }
                        onConnected((InetSocketAddress) channel.socket().getLocalSocketAddress(),
                                (InetSocketAddress) channel.socket().getRemoteSocketAddress());
                    }
                } catch(Exception e)
                {
                    fail(e);
                }
            } else
            {
                // Already connected: a leftover OP_CONNECT bit is only removed so it stops firing.
                synchronized(this)
                {
                    interestOps &= ~SelectionKey.OP_CONNECT;
                    if(key != null)
                        key.interestOps(interestOps);
                }
            }
        }
        // The readEnabled check makes ready bits that arrive after end of stream or failure get
        // ignored.
        if((ops & SelectionKey.OP_READ) != 0 && readEnabled)
        {
            try
            {
                onRead(readChannel);
                // The guarded channel sets endOfStream when a read inside onRead returned -1 or
                // found the channel closed, so this is seen only if onRead actually read.
                if(readChannel.endOfStream)
                {
                    readEnabled = false;
                    synchronized(this)
                    {
                        interestOps &= ~SelectionKey.OP_READ;
                        if(key != null)
                            key.interestOps(interestOps);
                    }
                    // If the write half was already closed, both halves are gone, so the socket is
                    // closed and the task finished before onClose reports CLOSE_BOTH; otherwise
                    // onClose reports CLOSE_READ.
                    if(!writeEnabled)
                    {
                        try
                        {
                            channel.socket().close();
                        } catch(Throwable t)
                        {
                        }
                        finish(false);
                    }
                    onClose(writeEnabled ? CloseReason.CLOSE_READ : CloseReason.CLOSE_BOTH, null);
                }
            } catch(Exception e)
            {
                try
                {
                    // Only the exact IOException recorded by the read wrapper can count as
                    // recoverable, and only if onReadError agrees. Any other exception from
                    // onRead, a refused recovery, or an exception thrown by onReadError itself
                    // terminates the socket.
                    if(e == readChannel.readError && onReadError((IOException) e))
                        readChannel.readError = null;
                    else
                        fail(e);
                } catch(Exception e1)
                {
                    fail(e1);
                }
            }
        }
        if((ops & SelectionKey.OP_WRITE) != 0 && writeEnabled)
        {
            try
            {
                onWrite(writeChannel);
            } catch(Exception e)
            {
                try
                {
                    // Same rule as reads: only the wrapper's recorded writeError can be recovered
                    // through onWriteError.
                    if(e == writeChannel.writeError && onWriteError((IOException) e))
                        writeChannel.writeError = null;
                    else
                        fail(e);
                } catch(Exception e1)
                {
                    fail(e1);
                }
            }
        }
    }

    void fail(Exception e)
    {
        // The first call clears both flags, so later calls, or a call after both halves closed
        // normally, do nothing. An exception from onClose goes to handleError, and finish(false)
        // still runs.
        if(readEnabled || writeEnabled)
        {
            readEnabled = false;
            writeEnabled = false;
            try
            {
                channel.socket().close();
            } catch(Throwable t1)
            {
            }
            try
            {
                onClose(CloseReason.TERMINATE, e);
            } catch(Exception e2)
            {
                try
                {
                    handleError(e2);
                } catch(Throwable t2)
                {
                }
            }
            finish(false);
        }
    }

    /**
     * Socket shutdown method.
     */
    @Override
    protected final void invoke()
    {
        // Cancels and drops the current key; a later onSelect registers a new one.
        if(selectionKey != null)
        {
            try
            {
                selectionKey.cancel();
            } catch(Throwable t)
            {
            }
            selectionKey = null;
        }
    }

    /**
     * Enables read events.
     * 
     * @param enable
     *            if true, enable read events
     */
    public final synchronized void setReadEnabled(boolean enable)
    {
        // The request is ANDed with the still-open flag, so setReadEnabled(true) after end of
        // stream yields false and leaves OP_READ off. The key is touched only when the bit
        // actually changes. The selector is woken only when the bit is turned on, so it picks up
        // the new interest. A cancelled key is ignored, because the mask is still updated and is
        // applied at the next onSelect.
        boolean effective = enable & readEnabled;
        if(effective != ((interestOps & SelectionKey.OP_READ) != 0))
        {
            if(effective)
                interestOps |= SelectionKey.OP_READ;
            else
                interestOps &= ~SelectionKey.OP_READ;
            if(selectionKey != null)
                try
                {
                    this.selectionKey.interestOps(interestOps);
                    if(effective)
                        wakeIfSelecting();
                } catch(CancelledKeyException e)
                {
                }
        }
    }

    /**
     * Enables send events.
     * 
     * @param enable
     *            if true, enable send events
     */
    public final synchronized void setWriteEnabled(boolean enable)
    {
        // Same rule as setReadEnabled. UpdateTask calls this with false before clearing
        // writeEnabled, so OP_WRITE is dropped from the mask.
        boolean effective = enable & writeEnabled;
        if(effective != ((interestOps & SelectionKey.OP_WRITE) != 0))
        {
            if(effective)
                interestOps |= SelectionKey.OP_WRITE;
            else
                interestOps &= ~SelectionKey.OP_WRITE;
            if(selectionKey != null)
                try
                {
                    selectionKey.interestOps(interestOps);
                    if(effective)
                        wakeIfSelecting();
                } catch(CancelledKeyException e)
                {
                }
        }
    }

    /**
     * Requests to close the socket at next selector cycle.
     * 
     * @param terminate
     *            if true, terminates the connection; otherwise only the output is shut down
     */
    public final void requestClose(boolean terminate)
    {
        // With terminate false, closing keeps its value, so UpdateTask shuts down only the output,
        // or closes the whole socket if input has already ended. With true, UpdateTask closes
        // everything and reports TERMINATE.
        if(terminate)
            closing = true;
        setHandler(updateTask);
    }

    /**
     * Notifies an error at next selector cycle.
     * 
     * @param failure
     *            the failure cause
     */
    public final void onError(Exception failure)
    {
        // Works like requestClose(true), but the cause is stored so UpdateTask passes it to
        // onClose.
        closing = true;
        this.failure = failure;
        setHandler(updateTask);
    }

    /**
     * Socket closes callback method.
     */
    protected abstract void onClose(CloseReason reason, Exception failure);

    /**
     * Socket connected callback method.
     */
    protected abstract void onConnected(InetSocketAddress local, InetSocketAddress remote);

    /**
     * Socket read callback method.
     */
    protected abstract void onRead(ReadableByteChannel channel) throws IOException;

    /**
     * Socket write callback method.
     */
    protected abstract void onWrite(WritableByteChannel channel) throws IOException;

    /**
     * Socket read error test method.
     * 
     * @param e
     *            the thrown exception
     * @return true if read error can be recovered
     */
    protected abstract boolean onReadError(IOException e);

    /**
     * Socket write error test method.
     * 
     * @param e
     *            the thrown exception
     * @return true if write error can be recovered
     */
    protected abstract boolean onWriteError(IOException e);
}
