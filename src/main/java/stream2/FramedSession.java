/*
 * Serves one client TCP session that carries DNS messages with 2-byte length prefixes.
 * setReadChannel assembles a prefix and then a body and hands the body to the factory's dispatch,
 * with this session as the reply sink. write frames a reply and queues it, and setWriteChannel
 * drains that queue one buffer at a time. Replies may be queued before onAttached, which then
 * enables writing for them.
 */
package stream2;

import dnsresolver.PacketSink;

import session.CloseReason;
import session.SessionHandler;
import session.SessionListener;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

final class FramedSession implements SessionHandler, PacketSink {

    private ByteBuffer writeBuffer;
    private final SessionFactory owner;
    private final Queue outgoing;
    private SessionListener connection;
    /**
     * Grows to the largest frame seen so far and is not shrunk.
     */
    private byte[] readBytes;
    private ByteBuffer readBuffer;
    private boolean readingLength;
    private String label;

    public FramedSession(SessionFactory owner) {
        this.owner = owner;
        this.outgoing = new LinkedBlockingQueue();
        this.connection = null;

        this.readBytes = new byte[1024];
        this.readBuffer = ByteBuffer.wrap(readBytes);
        this.readingLength = true;
        this.label = null;

        ((Buffer)readBuffer).limit(2);
    }

    @Override
    public void onAttached(SessionListener listener, Object tag) {
        connection = listener;
        listener.setReadEnabled(true);
        listener.setWriteEnabled(!outgoing.isEmpty());
    }

    @Override
    public void setReadChannel(ReadableByteChannel ch) throws IOException {
        // One read per call, so a prefix and its body may take separate calls; a zero length
        // prefix dispatches an empty message on the following call.
        ch.read(readBuffer);
        
        if (!readBuffer.hasRemaining()) {
            if (readingLength) {
                int length;
                // Bytes 0x00 0x40 give a 64-byte body, which is read into the existing array with
                // limit 64.
                length = ((readBytes[0]&0xff)<<8) | (readBytes[1]&0xff);

                if (readBytes.length < length) {
                    readBytes = new byte[length];
                    readBuffer = ByteBuffer.wrap(readBytes);
                }
                else {
                    ((Buffer)readBuffer).position(0);
                    ((Buffer)readBuffer).limit(length);
                }

                readingLength = false;
            }
            else {
                owner.dispatch(readBytes, 0, readBuffer.position(), true, this);

                ((Buffer)readBuffer).position(0);
                ((Buffer)readBuffer).limit(2);
                readingLength = true;
            }
        }
    }

    @Override
    public boolean handleReadError(IOException e) {
        return false;
    }

    @Override
    public void setWriteChannel(WritableByteChannel ch) throws IOException {
        byte[] msg;

        // Takes the next queued frame only when no frame is partly written.
        if (writeBuffer == null) {
            msg = (byte[])outgoing.poll();
            if (msg != null) {
                writeBuffer = ByteBuffer.wrap(msg);
            }
        }

        if (writeBuffer != null) {
            ch.write(writeBuffer);

            if (!writeBuffer.hasRemaining()) {
                // The next frame is loaded as soon as one finishes but is written on the next
                // writable event; write interest is dropped only when the queue is empty.
                msg = (byte[])outgoing.poll();
                if (msg != null) {
                    writeBuffer = ByteBuffer.wrap(msg);
                }
                else {
                    writeBuffer = null;
                    connection.setWriteEnabled(false);
                }
            }
        }
        else {
            connection.setWriteEnabled(false);
        }
    }

    @Override
    public boolean handleWriteError(IOException e) {
        return false;
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        byte[] bytes;

        bytes = new byte[len+2];

        bytes[0] = (byte)(len>>>8);
        bytes[1] = (byte)len;

        System.arraycopy(buf, off, bytes, 2, len);

        // LinkedBlockingQueue allows offer and poll to come from different threads.
        outgoing.offer(bytes);

        // Before attachment the frame just waits in the queue; onAttached enables writing if the
        // queue is not empty.
        if (connection != null) {
            connection.setWriteEnabled(true);
        }
    }

    @Override
    public void onClosed(CloseReason reason, Exception e) {}
}
