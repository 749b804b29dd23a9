/*
 * Keeps one TCP connection to an upstream DNS server for each QueryKey, writing length-prefixed
 * queries handed over by TcpSender and passing each length-prefixed reply to the proxy's listener
 * and config. TcpSender.execute fills the two send slots writeHead and pendingTask and enables
 * writing; onWrite drains the head, promotes the pending packet and, when overflow was flagged,
 * calls flush on the sender. Each read or write pushes expiry 60000 past clock.now(), and end of
 * stream or close pulls it to now, so ExpiryTask closes the connection. close2 removes the map
 * entry and marks queued packets ready again, so the sender routes them to a new connection.
 */
package dns;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import net.zennedor.NioSocket;

import session.CloseReason;

final class ClientConnection extends NioSocket {
    private final DnsProxy proxy;
    private final QueryKey key;

    /**
     * Receive buffer: it starts at 1024 bytes and is replaced by a larger array when a length
     * prefix exceeds it, and is never shrunk afterwards.
     */
    private byte[] buffer;
    private ByteBuffer byteBuffer;
    private boolean closed;

    volatile long expiry;

    /**
     * True while the 2-byte length prefix is read and false while the body is; the limit of
     * byteBuffer is set to 2 or to the body length to match.
     */
    private boolean readingLength;
    boolean connected2;
    /**
     * Two-slot send queue: writeHead is being written and pendingTask waits behind it; overflow
     * records that a third ready packet found both slots taken.
     */
    Packet writeHead, pendingTask;
    boolean overflow;

    public ClientConnection(QueryKey key, DnsProxy proxy) throws UnknownHostException {
        super(DnsProxy.upstream(key.bytes));

        this.proxy = proxy;
        this.expiry = proxy.clock.now()+60000;
        this.key = key;

        this.buffer = new byte[1024];
        this.byteBuffer = ByteBuffer.wrap(buffer);
        this.closed = false;

        this.readingLength = true;
        this.writeHead = null;
        this.pendingTask = null;
        this.overflow = false;
        this.connected2 = false;

        ((Buffer)byteBuffer).limit(2);
    }

    @Override
    protected void onConnected(InetSocketAddress remoteAddress, InetSocketAddress localAddress) {
        connected2 = true;
        setReadEnabled(true);
    }

    @Override
    protected void onRead(ReadableByteChannel channel) {
        // Loops until a read no longer fills the current stage, so a prefix and a body that arrive
        // together are both handled in one call.
        while (true) {
            int read;
            try {
                read = channel.read(byteBuffer);
            }
            catch (Exception e) {
                close2();
                return;
            }

            if (read < 0) {
                //remote peer closed write end
                expiry = proxy.clock.now();
                break;
            }
            else if (read > 0) {
                expiry = proxy.clock.now()+60000;
            }

            if (!byteBuffer.hasRemaining()) {
                if (readingLength) {
                    // Big-endian 16-bit length: bytes 0x01 0x2C give 300, which fits in 1024, so
                    // the buffer is rewound with limit 300; a prefix of 2000 instead gets a new
                    // 2000-byte array whose limit is its full capacity.
                    int length = ((((int)buffer[0])&0xff)<<8) + (((int)buffer[1])&0xff);

                    if (length > buffer.length) {
                        //length exceeds the buffer: allocate a larger backing array
                        buffer = new byte[length];
                        byteBuffer = ByteBuffer.wrap(buffer);
                    }
                    else {
                        //reset buffer to retrieve full packet
                        ((Buffer)byteBuffer).rewind();
                        ((Buffer)byteBuffer).limit(length);
                    }
                    readingLength = false;
                }
                else {
                    // Only the first position() bytes form the reply; listener is used without a
                    // null check, so register must have run on the proxy before any reply arrives.
                    proxy.listener.onReply(key.bytes, buffer, 0, byteBuffer.position(), true);

                    if (proxy.config != null) {
                        proxy.config.onPacket(buffer, 0, byteBuffer.position());
                    }

                    ((Buffer)byteBuffer).rewind();
                    ((Buffer)byteBuffer).limit(2);
                    readingLength = true;
                }
            }
            else {
                break;
            }
        }
    }

    @Override
    protected boolean onReadError(IOException e) {
        return false;
    }

    @Override
    protected void onWrite(WritableByteChannel channel) {
        if (writeHead != null) {
            try {
                // A partial write leaves the rest in writeHead.buffer for the next writable event.
                channel.write(writeHead.buffer);
            }
            catch (Exception e) {
                close2();
                return;
            }

            expiry = proxy.clock.now()+60000;

            if (!writeHead.buffer.hasRemaining()) {
                //packet fully transmitted: promote next packet as head
                writeHead.address = null;
                writeHead = pendingTask;

                if (writeHead == null) {
                    setWriteEnabled(false);
                }
                else {
                    pendingTask = null;
                    //packets were left waiting: have the sender dispatch them
                    if (overflow) {
                        proxy.tcpSender.flush();
                        overflow = false;
                    }
                }
            }
        }
    }

    @Override
    protected boolean onWriteError(IOException e) {
        return false;
    }

    @Override
    protected void onClose(CloseReason reason, Exception e) {
        close2();
    }

    @Override
    protected boolean handleError(Exception e) {
        return true;
    }

    private void close2() {
        // The closed flag lets the body run once, whether close2 is reached from a read or write
        // failure or from onClose.
        if (!closed) {
            this.expiry = proxy.clock.now();
            requestClose(true);

            // With the entry gone, the next TcpSender pass opens a new connection for the packets
            // marked ready below.
            System.out.println(proxy.connections.remove(key));            

            //mark the queued packets ready again so that the sender dispatches them anew
            if (writeHead != null) {
                writeHead.ready = true;
                if (pendingTask != null) {
                    pendingTask.ready = true;
                }

                proxy.tcpSender.flush();
            }
            closed = true;
        }
    }
}
