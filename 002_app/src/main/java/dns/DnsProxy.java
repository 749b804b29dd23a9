package dns;

import dnsresolver.ReplyListener;
import dnsresolver.Transport;

import net.pelvito.Dispatcher;

import app.config.Config;

import timing2.Clock;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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
                udpSender.send(new InetSocketAddress(InetAddress.getByAddress(address), 53), buf, off, len);
            }
        }
        catch (IOException e) {}
    }
}
