/*
 * Queues TCP queries and hands them to per-server ClientConnections. enqueue claims a free pooled
 * Packet under the lock on head, writes the 2-byte length prefix and the query, marks the packet
 * ready and calls finish. execute walks the pool, opens and registers a connection for any server
 * not yet in the map, and places ready packets into that connection's two send slots. A packet
 * that finds both slots full stays ready and is placed on a later pass, which ClientConnection
 * starts through flush.
 */
package dns;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import net.pelvito.FlagTask;

final class TcpSender extends FlagTask {
    private final DnsProxy proxy;
    /**
     * Permanent first element of the pool list; its lock guards the inUse flags and the appending
     * of new packets.
     */
    private final Packet head;

    public TcpSender(DnsProxy proxy) {
        this.proxy = proxy;
        this.head = new Packet(1024);
    }

    public void enqueue(byte[] from, byte[] msg, int off, int len) {
        Packet pack, last, spare;
        boolean resize;

        spare = null;

        if (from == null || len <= 0) {
            throw new IllegalArgumentException();
        }

        pack = head;

        //obtain unused packet
        synchronized(head) {
            last = null;
            while (pack != null && (pack.inUse || pack.data.length < len+2)) {
                //remember the first unused packet that is too small
                if (!pack.inUse && spare == null) {
                    spare = pack;
                }

                last = pack;
                pack = pack.next;
            }

            //no unused, big enough packet: grow an unused one or make another
            if (pack == null) {
                // Example: a 1500-byte query with only free 1024-byte packets reuses the first of
                // them with a new 1502-byte array; with no free packet at all, a 1502-byte packet
                // is appended.
                if (spare == null) {
                    pack = last.next = new Packet(len+2);
                    resize = false;
                }
                else {
                    pack = spare;
                    resize = true;
                }
            }
            else {
                resize = false;
            }

            // Claimed inside the lock so a concurrent enqueue cannot take the same packet; the
            // copying below happens outside it.
            pack.inUse = true;
        }

        if (resize) {
            pack.data = new byte[len+2];
            pack.buffer = ByteBuffer.wrap(pack.data);
        }
        else {
            ((Buffer)pack.buffer).position(0);
            ((Buffer)pack.buffer).limit(len+2);
        }

        // Big-endian length prefix: len 300 writes 0x01 and then 0x2C.
        pack.data[0] = (byte)(len >>> 8);
        pack.data[1] = (byte)len;
        System.arraycopy(msg, off, pack.data, 2, len);
        pack.address = new QueryKey(from).copy();

        pack.ready = true;
        finish();
    }

    @Override
    protected void execute() {
        Packet pack;
        ClientConnection conn;
        QueryKey address;

        pack = head;

        while (pack != null) {
            if (pack.ready) {
                address = pack.address;
                conn = (ClientConnection)proxy.connections.get(address);

                if (conn == null) {
                    try {
                        conn = new ClientConnection(address, proxy);
                        proxy.reactor.submit(conn);
                        // The connection enters the map only after submit succeeds; if either step
                        // throws, the packet is released and its query is not sent.
                        proxy.connections.put(address, conn);
                    }
                    catch (Exception e) {
                        pack.address = null;
                        pack.ready = false;
                        synchronized(head) {
                            pack.inUse = false;
                        }
                        handleError(e);
                        pack = pack.next;
                        continue;
                    }
                }
                
                //hand the packet to the connection and enable writing when it becomes the head

                conn.expiry = proxy.clock.now()+60000;

                if (conn.writeHead == null) {
                    conn.writeHead = pack;
                    pack.ready = false;
                    conn.setWriteEnabled(true);
                }
                else if (conn.pendingTask == null) {
                    conn.pendingTask = pack;
                    pack.ready = false;
                }
                else {
                    //we had two pending packets and a third one arrived. inform connection
                    //that it must inform us whenever transmission is complete
                    conn.overflow = true;
                }
            }

            pack = pack.next;
        }
    }

    @Override
    protected boolean handleError(Exception e) {
        return false;
    }

    @Override
    protected void invoke() {}

    public void flush() {
        finish();
    }
}
