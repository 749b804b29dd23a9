/*
 * Answers ICMP echo requests arriving through the tunnel and serves the replies as an outgoing
 * frame source. handleIcmp checks the checksum and builds the reply. A request to the local
 * address is queued at once; others are queued only after the device's ping probe succeeds,
 * through PingCallback. Replies wait in a queue guarded by its own monitor. The first getter or
 * read call takes the queue head as current, and read copies it out and clears it, so the address
 * and type getters for a packet must precede its read.
 */
package net.ip;

import app.window.ChunkInfo;
import frame.ip.Frame;
import frame.ip.FrameType;
import frame.session.SessionFrame;
import frame.session.SessionType;
import addr.Prober;
import net.NetUtils;
import net.prinemex.Address;
import net.pelvito.Dispatcher;
import util.hexdump.HexDump;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class IpPacketHandler implements Frame, SessionFrame, ChunkInfo {
    private final Prober device;
    private final int localAddress;
    final Dispatcher dispatcher;

    private int identification;
    private final Queue pending;
    private OutgoingPacket current;

    @Override
    public Object getKey() {
        return getType4();
    }

    @Override
    public Object getValue() {
        return getDestinationAddress();
    }

    @Override
    public Object getOwner() {
        return getSourceAddress();
    }

    public IpPacketHandler(Prober device, Dispatcher dispatcher, int localAddress) {
        this.device = device;
        this.localAddress = localAddress;
        this.dispatcher = dispatcher;
        this.identification = 0;
        pending = new LinkedBlockingQueue();
        current = null;
    }

    public void handleIcmp(Address source, Address destination, byte type, byte[] payload, int offset, int length) {
        // Only type 8, echo request, is answered; every other type is logged with a dump.
        switch(payload[offset]) {
            case 8: {
                if (length < 8) {
                    System.out.println("Short ICMP Echo Packet:");
                    HexDump.dump(payload, offset, length);
                }
                else {
                    // one's-complement sum over the whole ICMP message
                    int checksum = 0;
                    // Sums the even-length part as big-endian words; an odd trailing byte is then
                    // added as a high byte. Example: a 9-byte message sums 8 bytes in the loop,
                    // then the ninth shifted left by 8.
                    for (int i = offset + (length & 0xFFFE); i > offset; ) {
                        checksum += (payload[--i] & 0xFF) | ((payload[--i] & 0xFF) << 8);
                    }
                    checksum += (length & (1)) * ((payload[offset + length - 1] & 0xFF) << 8);
                    int folded = (checksum & 0xFFFF) + (checksum >> 16);
                    folded = (folded & 0xFFFF) + (folded >> 16);
                    if (folded != 0xFFFF) {
                        System.out.println("  ICMP: Checksum error!");
                    } else {
                        System.out.println("Received " + length + "-byte PING to " + NetUtils.formatIp(destination.bytes));
                        byte[] pingPacket = new byte[length];
                        // The reply keeps the identifier, sequence number and data from byte 4 on,
                        // sets type 0 and copies the code.
                        System.arraycopy(payload, offset + 4, pingPacket, 4, length - 4);
                        pingPacket[0] = 0;
                        pingPacket[1] = payload[offset + 1];

                        // drop the request type and the old checksum from the sum
                        checksum -= 2048;
                        checksum -= (payload[offset + 2] & 0xFF) << 8;
                        checksum -= (payload[offset + 3] & 0xFF);
                        checksum = (checksum & 0xFFFF) + (checksum >> 16);
                        checksum = (checksum & 0xFFFF) + (checksum >> 16);
                        checksum = checksum ^ 0xFFFF;
                        pingPacket[2] = (byte) (checksum >>> 8);
                        pingPacket[3] = (byte) checksum;

                        // Addresses are swapped so the reply comes from the pinged address. A
                        // non-local target is probed first, with the payload length less the
                        // 8-byte header.
                        if (destination.value == localAddress) {
                            sendIcmp(destination, source, type, pingPacket);
                        } else {
                            device.ping(destination.bytes, 1000, length - 8,
                                    new PingCallback(this, destination, source, type, pingPacket));
                        }
                    }
                }
                break;
            }
            default: {
                System.out.println("Unsupported ICMP Packet Type " + (payload[offset] & 0xFF) + ":");
                HexDump.dump(payload, offset, length);
            }
        }
    }

    final void sendIcmp(Address source, Address destination, byte type, byte[] payload) {
        System.out.println("Sending ICMP packet from " + NetUtils.formatIp(source.bytes) + " to " + NetUtils.formatIp(destination.bytes) + ":");
        HexDump.dump(payload);
        synchronized(pending) {
            pending.offer(new OutgoingPacket(source, destination, type, payload));
        }
    }

    @Override
    public boolean available() {
        return !pending.isEmpty();
    }

    public Address getSourceAddress() {
        // Takes the queue head only when no packet is current; the getters and read share that
        // packet.
        if(current == null) {
            synchronized(pending) {
                current = (OutgoingPacket)pending.poll();
            }
        }
        return current.source;
    }

    public Address getDestinationAddress() {
        if(current == null) {
            synchronized(pending) {
                current = (OutgoingPacket)pending.poll();
            }
        }
        return current.destination;
    }

    public Byte getType4() {
        if(current == null) {
            synchronized(pending) {
                current = (OutgoingPacket)pending.poll();
            }
        }
        return current.type;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        if(current == null) {
            synchronized(pending) {
                current = (OutgoingPacket)pending.poll();
            }
        }
        // Copies at most length bytes, so a longer reply is cut. Clearing current lets the next
        // call take the next packet.
        int len = Math.min(length, current.payload.length);
        System.arraycopy(current.payload, 0, buffer, offset, len);
        current = null;
        return len;
    }

    @Override
    public FrameType getType3() {
        return FrameType.IPv4;
    }

    @Override
    public int getCode() {
        return 33;
    }

    @Override
    public SessionType getType2() {
        return SessionType.IPv4;
    }

    @Override
    public byte getType() {
        return 1;
    }

    @Override
    public int getStart() {
        // Each call returns the next identification value, starting at 0.
        return identification++;
    }

    @Override
    public int getEnd() {
        return 0;
    }

    @Override
    public boolean isValid() {
        return false;
    }
}
