/*
 * Holds one ICMP message queued by IpPacketHandler.sendIcmp until read drains it: both addresses,
 * the type byte and the full ICMP bytes.
 */
package net.ip;

import net.prinemex.Address;

class OutgoingPacket {
    public final Address source;
    public final Address destination;
    public final byte type;
    public final byte[] payload;

    public OutgoingPacket(Address source, Address destination, byte type, byte[] payload) {
        this.source = source;
        this.destination = destination;
        this.type = type;
        this.payload = payload;
    }
}
