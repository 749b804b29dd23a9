package net.zennedor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * A guarded channel for read operations.
 * <p>
 * Records the end of stream and the last read error for its owner socket.
 * </p>
 * 
 * 
 */
class GuardedReadChannel implements ReadableByteChannel
{
    private final NioSocket owner;
    private final ReadableByteChannel channel;
    /**
     * Set once a read returns a negative count and never reset here; the owner reads this field
     * directly.
     */
    boolean endOfStream;
    /**
     * Holds the most recent read failure, left in place after it is rethrown so the owner can
     * inspect it.
     */
    IOException readError;

    /**
     * Constructs a new <code>GuardedReadChannel</code>.
     * 
     * @param owner
     *            the owner
     * @param channel
     *            the underlying readable channel.
     */
    public GuardedReadChannel(NioSocket owner, ReadableByteChannel channel)
    {
        this.owner = owner;
        this.channel = channel;
        this.endOfStream = false;
        this.readError = null;
    }

    /**
     * Requests the owner socket to terminate the connection.
     */
    @Override
    public void close()
    {
        // Does not close the underlying channel; it asks the owner with true, unlike the write
        // side, which passes false.
        owner.requestClose(true);
    }

    /**
     * Returns true if the guarded readable channel is open, otherwise false.
     * 
     * @return true if the readable channel is open, otherwise false.
     */
    @Override
    public boolean isOpen()
    {
        return channel.isOpen();
    }

    /**
     * Reads a sequence of bytes.
     * <p>
     * Returns -1 if the underlying channel is closed. An IO error is recorded and rethrown.
     * </p>
     * 
     * @param buffer
     *            a <code>ByteBuffer</code>.
     * @return the number of bytes read.
     */
    @Override
    public int read(ByteBuffer buffer) throws IOException
    {
        try
        {
            int read;
            // A closed channel yields -1 instead of throwing, so reading after close counts as end
            // of stream, not as an error.
            if(channel.isOpen())
                read = channel.read(buffer);
            else
                read = -1;
            if(read < 0)
                endOfStream = true;
            return read;
        } catch(IOException e)
        {
            // Recorded before rethrowing, so the owner still sees the error after the caller
            // catches it.
            readError = e;
            throw e;
        }
    }
}
