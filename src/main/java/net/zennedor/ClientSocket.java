package net.zennedor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import session.CloseReason;
import session.SessionHandler;
import session.SessionListener;

/**
 * Client socket instance.
 * 
 * 
 */
public final class ClientSocket extends NioSocket implements SessionListener
{
    /**
     * Stays null until setHandler is called; every callback below checks it, so events that arrive
     * before a handler is set are dropped.
     */
    private SessionHandler handler = null;

    /**
     * Constructs a new <code>ClientSocket</code>.
     * 
     * @param address
     *            the host address
     * @param port
     *            the port number
     * @param bufferSize
     *            the socket buffersize
     */
    public ClientSocket(InetAddress address, int port, int bufferSize)
    {
        super(address, port, bufferSize);
    }

    /**
     * Constructs a new <code>ClientSocket</code>.
     * 
     * @param channel
     *            the accepted socket channel
     */
    public ClientSocket(SocketChannel channel)
    {
        super(channel);
    }

    /**
     * Sets the session handler.
     * 
     * @param handler
     *            an session handler
     */
    @Override
    public void setHandler(SessionHandler handler)
    {
        this.handler = handler;
    }

    /**
     * Socket connected callback method.
     */
    @Override
    protected void onConnected(InetSocketAddress local, InetSocketAddress remote)
    {
        if(handler != null)
            handler.onAttached(this, new SocketAddressPair(local, remote));
    }

    /**
     * Socket read callback method.
     */
    @Override
    protected void onRead(ReadableByteChannel channel) throws IOException
    {
        if(handler != null)
            handler.setReadChannel(channel);
    }

    /**
     * ClientSocket read error test method.
     * 
     * @param e
     *            the thrown exception
     * @return true if read error can be recovered
     */
    @Override
    public boolean onReadError(IOException e)
    {
        // With no handler, every read error counts as unrecoverable.
        return handler != null && handler.handleReadError(e);
    }

    /**
     * Socket write callback method.
     */
    @Override
    protected void onWrite(WritableByteChannel channel) throws IOException
    {
        if(handler != null)
            handler.setWriteChannel(channel);
    }

    /**
     * ClientSocket write error test method.
     * 
     * @param e
     *            the thrown exception
     * @return true if write error can be recovered
     */
    @Override
    public boolean onWriteError(IOException e)
    {
        // With no handler, every write error counts as unrecoverable.
        return handler != null && handler.handleWriteError(e);
    }

    /**
     * ClientSocket close calback method.
     */
    @Override
    public void onClose(CloseReason reason, Exception exception)
    {
        if(handler != null)
            handler.onClosed(reason, exception);
    }

    /**
     * Closes the connection to the remote client.
     */
    @Override
    public void close()
    {
        // Passes false, the same flag the write channel's close uses, not the true used by the
        // read channel's close.
        requestClose(false);
    }

    /**
     * ClientSocket io exception handling method.
     */
    @Override
    protected boolean handleError(Exception e)
    {
        // Every error is printed and answered with true, whatever its type.
        e.printStackTrace();
        return true;
    }
}
