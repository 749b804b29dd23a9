package net.zennedor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * A guarded channel for write operations.
 * <p>
 * Records the last write error for its owner socket.
 * </p>
 * 
 * 
 */
class GuardedWriteChannel implements WritableByteChannel
{
    private final NioSocket owner;
    private final WritableByteChannel channel;
    /**
     * Holds the most recent write failure; it is never cleared here.
     */
    IOException writeError;

    /**
     * Constructs a new <code>GuardedWriteChannel</code>.
     * 
     * @param owner
     *            the owner
     * @param channel
     *            the underlying writable channel.
     */
    public GuardedWriteChannel(NioSocket owner, WritableByteChannel channel)
    {
        this.owner = owner;
        this.channel = channel;
        this.writeError = null;
    }

    /**
     * Requests the owner socket to shut down its output.
     */
    @Override
    public void close()
    {
        // Leaves the underlying channel open; any shutdown is up to the owner.
        owner.requestClose(false);
    }

    /**
     * Returns true if the underlying channel is open, otherwise false.
     * 
     * @return true if the channel is open, otherwise false.
     */
    @Override
    public boolean isOpen()
    {
        return channel.isOpen();
    }

    /**
     * Writes a sequence of bytes.
     * <p>
     * An IO error is recorded and rethrown.
     * </p>
     * 
     * @param buffer
     *            a <code>ByteBuffer</code>
     * @return The number of bytes written.
     */
    @Override
    public int write(ByteBuffer buffer) throws IOException
    {
        try
        {
            // There is no open check here, unlike the read side. A ClosedChannelException from the
            // underlying channel is an IOException, so it is recorded as well.
            return channel.write(buffer);
        } catch(IOException e)
        {
            writeError = e;
            throw e;
        }
    }
}
