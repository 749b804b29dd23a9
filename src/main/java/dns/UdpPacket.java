/*
 * Pooled 512-byte UDP send slot; a non-null address marks it as waiting for UdpSender to send it,
 * and inUse marks it as claimed.
 */
package dns;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

final class UdpPacket {
    public final byte[] data;
    public final ByteBuffer byteBuffer;
    public volatile SocketAddress address;
    public volatile UdpPacket next;
    public volatile boolean inUse;

    public UdpPacket() {
        this.data = new byte[512];
        this.byteBuffer = ByteBuffer.wrap(data);
        this.address = null;
        this.next = null;
        this.inUse = false;
    }
}
