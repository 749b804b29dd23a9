package app.vpn;

import addr.Prober;
import app.auth.AuthResolver;
import app.config.Config;
import app.link.Link;
import app.tunnel2.CipherStreamSession;
import firewall.ChannelFactory;
import firewall.NetworkContext;
import firewall.TcpChannelFactory;
import gallatro.PacketScheduler;
import net.pelvito.Dispatcher;
import portforward.ForwardFactory;
import timing2.Clock;

/** The SSTP session of port 8822. */
class SstpConnection extends CipherStreamSession {
    final TunnelService service;

    SstpConnection(TunnelService service, String serverName, Dispatcher dispatcher, String profile, int peerAddress,
                   int localAddress, Integer dns, Integer dns2, Clock eventLoop, Prober prober, ForwardFactory forwardFactory,
                   PacketScheduler scheduler, Link config, int mtu, String address, Config defaultConfig,
                   AuthResolver authResolver) {
        // TlsConnectionFactory sets this session as the TLS connection's handler, so the session
        // sees the decrypted stream.
        super(serverName, dispatcher, profile, peerAddress, localAddress, dns, dns2, eventLoop, prober, forwardFactory,
                scheduler, config, mtu, address, defaultConfig, authResolver);
        this.service = service;
    }

    @Override
    protected ChannelFactory createHandler(NetworkContext context) {
        return new TcpChannelFactory(context, 0xc0a8ea64, 0xc0a8ea01);
    }
}
