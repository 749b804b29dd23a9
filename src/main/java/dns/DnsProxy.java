/*
 * Implements the resolver Transport by forwarding each query to an upstream server, over TCP
 * through TcpSender or over UDP through UdpSender; replies go to the listener given to register.
 * The constructor submits both senders and an ExpiryTask with interval 10000 to the dispatcher and
 * creates the map from QueryKey to ClientConnection that these tasks share.
 */
package dns;

import dnsresolver.ReplyListener;
import dnsresolver.Transport;

import net.pelvito.Dispatcher;

import app.config.Config;

import timing2.Clock;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public final class DnsProxy implements Transport {
    final Dispatcher reactor;
    final Clock clock;
    final Config config;
    
    final Map connections;

    final TcpSender tcpSender;
    private final UdpSender udpSender;

    volatile ReplyListener listener;

    public DnsProxy(Dispatcher reactor, Clock clock, Config config) {
        this.reactor = reactor;
        this.clock = clock;
        this.config = config;

        connections = new HashMap();

        tcpSender = new TcpSender(this);
        udpSender = new UdpSender(this);
        
        reactor.submit(tcpSender);
        reactor.submit(udpSender);
        reactor.submit(new ExpiryTask(this, 10000));
    }

    /**
     * Where queries for a server go: its port 53, or the port of the setting
     * "securetether.dns" (host:port; see {@link dnscache.DnsPacketBuilder#DEFAULT_FLAGS}).
     */
    static InetSocketAddress upstream(byte[] server) throws UnknownHostException {
        String setting = System.getProperty("securetether.dns");
        // The port is the text after the last colon of the setting, so "host:5353" gives 5353;
        // without the setting the port is 53.
        int port = setting == null ? 53 : Integer.parseInt(setting.substring(setting.lastIndexOf(':') + 1));
        return new InetSocketAddress(InetAddress.getByAddress(server), port);
    }

    @Override
    public void register(ReplyListener listener) {
        this.listener = listener;
    }

    @Override
    public void send(byte[] address, byte[] buf, int off, int len, boolean tcp) {
        try {
            if (tcp) {
                tcpSender.enqueue(address, buf, off, len);
            }
            else {
                // The UDP path keeps no per-server state, so the address is resolved for each
                // query; an IOException from either path ends the call without a reply.
                udpSender.send(upstream(address), buf, off, len);
            }
        }
        catch (IOException e) {}
    }
}
