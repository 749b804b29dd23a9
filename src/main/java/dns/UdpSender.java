/*
 * Sends UDP queries and receives their replies on one datagram endpoint. send claims a free
 * UdpPacket from a growing pool under the lock on queueHead, copies at most 512 bytes, counts the
 * packet in pendingCount and asks for write interest. onWritable sends the first packet that has
 * an address, one per call, and frees it. onReadable passes each received datagram to the listener
 * with tcp false, keyed by the raw bytes of its source address.
 */
package dns;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.atomic.AtomicInteger;

import datagram.DatagramEndpoint;

final class UdpSender extends DatagramEndpoint {
    private final DnsProxy proxy;

    /**
     * Single 512-byte receive buffer; DatagramChannel.receive discards whatever part of a larger
     * datagram does not fit.
     */
    private final byte[] buffer;
    private final ByteBuffer byteBuffer;

    private final UdpPacket queueHead;
    private final AtomicInteger pendingCount;

    public UdpSender(DnsProxy proxy) {
        this.proxy = proxy;

        this.buffer = new byte[512];
        this.byteBuffer = ByteBuffer.wrap(buffer);

        this.queueHead = new UdpPacket();
        this.pendingCount = new AtomicInteger(0);
    }

    @Override
    protected void onConnected(SocketAddress remoteAddress, SocketAddress localAddress) {
        setReadInterest(true);
    }

    @Override
    protected void onReadable(DatagramChannel ch) throws IOException {
        SocketAddress sa;

        ((Buffer)byteBuffer).clear();
        sa = ch.receive(byteBuffer);

        if (sa instanceof InetSocketAddress) {
            proxy.listener.onReply(((InetSocketAddress)sa).getAddress().getAddress(), buffer, 0, byteBuffer.position(), false);

            if (proxy.config != null) {
                proxy.config.onPacket(buffer, 0, byteBuffer.position());
            }
        }
    }

    @Override
    protected void onWritable(DatagramChannel ch) {
        UdpPacket packet;

        //move to first pending packet
        packet = queueHead;
        while (packet != null && packet.address == null) {
            packet = packet.next;
        }

        try {
            // send returns 0 when the datagram cannot be queued yet; the packet then keeps its
            // address and is tried again on the next writable event.
            if (packet != null && ch.send(packet.byteBuffer, packet.address) > 0) {
                packet.address = null;
                packet.inUse = false;

                // When the count reaches zero, interest is turned off and the count is checked
                // again, because a send that increments between the two steps would otherwise have
                // its interest request undone.
                if (pendingCount.decrementAndGet() == 0) {
                    setWriteInterest(false);
                    if (pendingCount.get() > 0) {
                        setWriteInterest(true);
                    }
                }
            }
        }
        catch (Throwable e) {
            // A failed send still frees the packet, so it is not tried again.
            packet.address = null;
            packet.inUse = false;

            if (pendingCount.decrementAndGet() == 0) {
                setWriteInterest(false);
                if (pendingCount.get() > 0) {
                    setWriteInterest(true);
                }
            }
        }
    }

    @Override
    public boolean handleError(Exception e) {
        return false;
    }

    @Override
    public void onUnregistered() {
        
    }

    @Override
    public void onUnresolvedAddress() {
        
    }

    @Override
    public void onError(IOException ioe) {

    }

    void send(SocketAddress address, byte[] buf, int off, int len) {
        UdpPacket packet, last;

        if (address == null || len <= 0) {
            throw new IllegalArgumentException();
        }

        last = null;
        packet = queueHead;

        //obtain unused packet
        synchronized(queueHead) {
            while (packet != null && packet.inUse) {
                last = packet;
                packet = packet.next;
            }

            //no unused packet: append another
            if (packet == null) {
                last.next = packet = new UdpPacket();
            }

            packet.inUse = true;
        }

        if (len > 512) {
            //mark message as truncated
            System.arraycopy(buf, off, packet.data, 0, 512);
            // Sets the TC bit, 0x02 of the third DNS header byte, on the first 512 bytes; clear()
            // then makes the full 512 the send length.
            packet.data[2] |= (byte)((1<<1));
            ((Buffer)packet.byteBuffer).clear();
        }
        else {
            System.arraycopy(buf, off, packet.data, 0, len);
            ((Buffer)packet.byteBuffer).position(0);
            ((Buffer)packet.byteBuffer).limit(len);
        }

        pendingCount.incrementAndGet();
        packet.address = address;
        setWriteInterest(true);
    }
}
