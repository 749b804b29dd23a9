package net.zennedor;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import net.pelvito.SelectorTask;

/**
 * Abstract class used for sever sockets.
 * 
 * 
 */
public abstract class NioServer extends SelectorTask implements Closeable
{
    private final InetAddress bindAddress;
    private final int port;
    private final InetSocketAddress localAddress;
    private SelectionKey selectionKey;
    private ServerSocketChannel serverChannel;
    private final int receiveBufferSize;
    private final int sendBufferSize;

    /**
     * Constructs anew <code>NioServer</code>.
     * 
     * @param port
     *            the server port.
     */
    protected NioServer(int port)
    {
        // Binds every local address on the given port; -1 buffer sizes leave the system defaults.
        this(null, port, null, -1, -1);
    }

    /**
     * Constructs anew <code>NioServer</code>.
     * 
     * @param address
     *            the server address.
     */
    protected NioServer(InetSocketAddress address)
    {
        // The null check runs after delegation, but it still rejects construction before the
        // object can be used.
        this(null, 0, address, -1, -1);
        if(address == null)
            throw new IllegalArgumentException();
    }

    /**
     * Constructs a new <code>NioServer</code>.
     * 
     * @param port
     *            the server port
     * @param bufferSize
     *            the socket buffer size
     */
    protected NioServer(int port, int bufferSize)
    {
        // The receive size is set on the listening socket and inherited by accepted sockets; the
        // send size is applied to each accepted channel.
        this(null, port, null, bufferSize, bufferSize);
    }

    /**
     * Buffer sizes of zero or less mean the system default is kept.
     */
    private NioServer(InetAddress bindAddress, int port, InetSocketAddress localAddress, int recieveBufferSize,
            int sendBufferSize)
    {
        this.bindAddress = bindAddress;
        this.port = port;
        this.localAddress = localAddress;
        this.selectionKey = null;
        this.serverChannel = null;
        this.receiveBufferSize = recieveBufferSize;
        this.sendBufferSize = sendBufferSize;
    }

    /**
     * Server close method.
     * <p>
     * Closes the server channel and finishes this task.
     * </p>
     */
    @Override
    public final void close()
    {
        // Any failure is swallowed, including a null channel when no select has happened yet, so
        // finish(true) always runs.
        try
        {
            serverChannel.close();
        } catch(Throwable t)
        {
        }
        finish(true);
    }

    /**
     * May run more than once. The channel is opened and bound only the first time; later calls
     * drop the old key and register again.
     */
    @Override
    protected final void onSelect(Selector selector) throws IOException
    {
        if(selectionKey != null)
            try
            {
                selectionKey.cancel();
            } catch(Throwable t)
            {
            }
        if(serverChannel == null)
        {
            serverChannel = ServerSocketChannel.open();
            serverChannel.configureBlocking(false);
            try
            {
                // Applied before bind so it holds from the start and accepted sockets inherit it.
                // A failure is only printed and binding goes on.
                if(receiveBufferSize > 0)
                    serverChannel.socket().setReceiveBufferSize(receiveBufferSize);
            } catch(Exception e)
            {
                e.printStackTrace();
            }
            // Must precede bind, so the port can be bound again while old connections on it are
            // still closing.
            serverChannel.socket().setReuseAddress(true);
            // Precedence: the full local address, then the bind address with the port, then every
            // address on the port. Port 0 asks the system for a free port.
            serverChannel.socket().bind(
                    localAddress == null ? bindAddress == null ? new InetSocketAddress(port) : new InetSocketAddress(
                            bindAddress, port) : localAddress);
            // Reports the address actually bound, such as the assigned port when 0 was requested.
            // This runs before registration, so before any accept.
            onBound((InetSocketAddress) serverChannel.socket().getLocalSocketAddress());
        }
        selectionKey = serverChannel.register(selector, SelectionKey.OP_ACCEPT, this);
    }

    @Override
    protected final void onKey(SelectionKey key)
    {
        // Keys other than this server's own key are ignored.
        if(key == selectionKey)
        {
            boolean acceptable = key.isAcceptable();
            try
            {
                if(acceptable)
                {
                    // A non-blocking accept returns null when no connection is pending.
                    SocketChannel channel = serverChannel.accept();
                    try
                    {
                        if(channel != null && this.sendBufferSize > 0)
                            channel.socket().setSendBufferSize(this.sendBufferSize);
                    } catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    if(channel != null)
                        onAccepted(channel);
                }
            } catch(Throwable t)
            {
                t.printStackTrace();
            }
        }
    }

    /**
     * Server shutdown method.
     */
    @Override
    protected final void invoke()
    {
        // Only the key is cancelled and cleared; the server channel is not closed here.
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
        onClosed();
    }

    /**
     * Server closed callback method.
     */
    protected abstract void onClosed();

    /**
     * Server bound callback method.
     * <p>
     * This method is called when the server socket has been bound successfully. After this event was handled, server
     * starts to accept all incoming connections.
     * </p>
     * 
     * @param address
     *            the server socket address
     */
    protected abstract void onBound(InetSocketAddress address);

    /**
     * Server accepted callback method.
     * <p>
     * Called with the <code>SocketChannel</code> of every accepted connection.
     * </p>
     * 
     * @param channel
     *            a socket channel from remote client
     * @throws IOException
     *             if handling the accepted channel fails.
     */
    protected abstract void onAccepted(SocketChannel channel) throws IOException;
}
