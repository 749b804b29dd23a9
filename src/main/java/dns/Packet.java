/*
 * Pooled TCP send slot: data holds a 2-byte length prefix plus the query, address names the
 * upstream server, and next links the list that TcpSender scans.
 */
package dns;

import java.nio.ByteBuffer;

final class Packet {
    public volatile byte[] data;
    public volatile ByteBuffer buffer;
    public volatile QueryKey address;
    public volatile Packet next;
    public volatile boolean inUse;
    public volatile boolean ready;

    public Packet(int size) {
        this.data = new byte[size];
        this.buffer = ByteBuffer.wrap(data);
        this.address = null;
        this.next = null;
        this.inUse = false;
        this.ready = false;
    }
}
