/*
 * Write-channel view of the session buffer, handed to the handler, that copies bytes into the
 * buffer's write buffer.
 */
package app.channel;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

class ChannelWriter implements WritableByteChannel
{
    ChannelSession session;


    public ChannelWriter(ChannelSession session)
    {
        this.session = session;
    }


    @Override
    public boolean isOpen()
    {
        return session.started && session.closeState == null;
    }


    @Override
    public int write(ByteBuffer source)
    {
        int result = 0;

        // Writes nothing and returns 0 before start, after any close, or when no write buffer is
        // offered.
        if (session.buffer != null && session.closeState == null && session.started)
        {
            ByteBuffer dest = session.buffer.getWriteBuffer();
            if (dest != null)
            {
                int count = Math.min(dest.remaining(), source.remaining());
                // source.get advances only source, so dest's position is moved by hand. dest must
                // be array-backed.
                source.get(dest.array(), dest.arrayOffset() + dest.position(), count);
                ((Buffer)dest).position(dest.position() + count);
                if (session.buffer.getAvailable() != count)
                {
                    System.err.println("SHOULD NEVER HAPPEN!");
                }
                result = count;
                session.onWrite(count);
            }
        }

        return result;
    }


    @Override
    public void close()
    {
        // Unlike ChannelReader, closing shuts the buffer down rather than flushing it.
        if (session.buffer != null)
        {
            session.buffer.shutdown();
        }
    }
}
