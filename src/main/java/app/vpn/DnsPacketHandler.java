package app.vpn;

import app.holder.ObjectHolder;
import app.link.ConnectionBase;
import dnsresolver.PacketSink;
import dnsresolver.QueryHandler;
import gallatro.PacketScheduler;
import java.util.Arrays;
import net.prinemex.Address;
import net.prinemex.AddressFormatter;
import udp.SegmentConsumer;
import udp.UdpSegment;

/**
 * The UDP side of a tunnel's gateway: DNS queries to the gateway are answered by the
 * resolver; other datagrams go out through the NAT unless a host rule of the session
 * stops them.
 */
class DnsPacketHandler implements PacketScheduler {
    /** How long an idle UDP mapping lives, in seconds. */
    static final int NAT_TIMEOUT = 60;

    private final int gateway;
    private final QueryHandler resolver;
    private final ObjectHolder visitor;
    /** The session this handler serves. */
    public ConnectionBase upstream;

    DnsPacketHandler(int gateway, QueryHandler resolver, ObjectHolder visitor) {
        this.gateway = gateway;
        this.resolver = resolver;
        this.visitor = visitor;
    }

    @Override
    public int schedule(UdpSegment packet, SegmentConsumer onMemory) {
        Address destination = (Address) packet.destAddress;
        if (destination.value != gateway) {
            // For other destinations, 0 is returned when the session's host rule matches the
            // destination. Otherwise NAT_TIMEOUT is returned, so the mapping lives 60 idle
            // seconds.
            return upstream != null && upstream.channel.matches(destination) ? 0 : NAT_TIMEOUT;
        }
        if (packet.destPort == 53) {
            AddressFormatter client = packet.sourceAddress;
            int clientPort = packet.sourcePort;
            Object attachment = packet.userData;
            resolver.handle(packet.data, packet.offset, packet.length, false, new PacketSink() {
                @Override
                public void write(byte[] message, int offset, int length) {
                    // The reply is copied so that it does not share the resolver's buffer.
                    byte[] reply = Arrays.copyOfRange(message, offset, offset + length);
                    // The reply goes back from gateway:53 to the querying address and port,
                    // carrying the same attachment.
                    onMemory.consume(new UdpSegment(destination, 53, client, clientPort, attachment, reply, 0, reply.length, true));
                }
            });
        }
        // Datagrams to the gateway on ports other than 53 also return 0 and get no reply.
        return 0;
    }
}
