/*
 * Pushes a fixed byte range into a channel as its write callback, registering itself as soon as it
 * is built. Two paths send the bytes: write copies them into a buffer the channel supplies, and
 * writeEnd writes them into the channel directly. Once everything is sent, it unregisters and
 * starts the channel.
 */
package io.forward;

import app.net.callbacks.DuplexChannel;
import app.net.callbacks.WriteCallback;

class ByteArrayWriter implements WriteCallback
{
    private final DuplexChannel stream;
    private final byte[] data;
    private int offset;
    private int remaining;
    
    public ByteArrayWriter(final DuplexChannel stream, final byte[] data, final int offset, final int remaining) {
        this.stream = stream;
        this.data = data;
        this.offset = offset;
        this.remaining = remaining;
        stream.requestWrite(this, 1);
    }
    
    @Override
    public int write(final byte[] buf, final int low, final int high, final int hint, final int mode) {
        // When the rest fits, it copies all of it, unregisters and returns the count negated.
        // Otherwise it copies high bytes and advances. For example, remaining 10 and high 4 copies
        // 4 and leaves offset+4 and remaining 6.
        if (high >= this.remaining) {
            System.arraycopy(this.data, this.offset, buf, low, this.remaining);
            this.stream.requestWrite((WriteCallback)null, 0);
            return -this.remaining;
        }
        System.arraycopy(this.data, this.offset, buf, low, high);
        this.offset += high;
        this.remaining -= high;
        return high;
    }
    
    @Override
    public void writeEnd() {
        final int written = this.stream.write(this.data, this.offset, this.remaining);
        // A partial write only advances the range, and the writer stays registered for the next
        // round.
        if (written == this.remaining) {
            this.stream.requestWrite((WriteCallback)null, 0);
            this.stream.start();
        }
        else {
            this.offset += written;
            this.remaining -= written;
        }
    }
    
    @Override
    public boolean onWriteError(final Exception error) {
        return false;
    }
}
