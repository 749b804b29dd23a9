/*
 * Read-channel view of the session buffer, handed to the handler, that copies bytes out of the
 * buffer's read buffer.
 */
package app.channel;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

class ChannelReader implements ReadableByteChannel
{
    ChannelSession session;


    public ChannelReader(ChannelSession session)
    {
        this.session = session;
    }


    @Override
    public boolean isOpen()
    {
        // Open only between start and the first close.
        return session.started && session.closeState == null;
    }


    @Override
    public int read(ByteBuffer dest)
    {
        int result = -1;

        // Returns -1 once the session is closing, and also when the buffer offers no read buffer.
        // Returns 0 before start or when there is no buffer.
        if (session.closeState == null)
        {
            if (session.buffer != null && session.started)
            {
                ByteBuffer source = session.buffer.getReadBuffer();
                if (source != null)
                {
                    int count = Math.min(source.remaining(), dest.remaining());
                    // The bulk put from the backing array advances only dest, so source's position
                    // is moved by hand. source must be array-backed.
                    dest.put(source.array(), source.arrayOffset() + source.position(), count);
                    ((Buffer)source).position(source.position() + count);
                    if (session.buffer.getWindow() != count)
                    {
                        System.err.println("SHOULD NEVER HAPPEN!");
                    }
                    result = count;
                    session.onRead(count);
                }
            }
            else
            {
                result = 0;
            }
        }

        return result;
    }


    @Override
    public void close()
    {
        if (session.buffer != null)
        {
            session.buffer.flush();
        }
    }
}
