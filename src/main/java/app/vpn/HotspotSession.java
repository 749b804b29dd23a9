/*
 * A CipherSession that keeps a reference to its TunnelService. It differs from its parent only in
 * the ChannelFactory it creates, a TcpChannelFactory over the given network context with two fixed
 * address constants.
 */
package app.vpn;

import addr.Prober;
import app.link.Link;
import app.tunnel2.CipherSession;
import app.auth.AuthResolver;
import firewall.ChannelFactory;
import firewall.NetworkContext;
import firewall.TcpChannelFactory;
import net.pelvito.Dispatcher;
import app.config.Config;
import portforward.ForwardFactory;
import timing2.Clock;
import gallatro.PacketScheduler;

class HotspotSession extends CipherSession {
    final TunnelService service;

    HotspotSession(TunnelService service, Dispatcher dispatcher, String profile, int handshakeTimeout,
                   int keepaliveInterval, Integer ipAddress, Integer relayAddress,
                   Clock eventLoop, Prober prober, ForwardFactory forwardFactory, PacketScheduler scheduler,
                   Link config, int mtu, String address, Config defaultConfig,
                   AuthResolver authResolver) {
        super(dispatcher, profile, handshakeTimeout, keepaliveInterval, ipAddress, relayAddress,
                eventLoop, prober, forwardFactory, scheduler, config, mtu, address, defaultConfig,
                authResolver);

        this.service = service;
    }

    @Override
    protected ChannelFactory createHandler(NetworkContext context) {
        // These are the same two constants that TunnelService.createCipherSession passes into this
        // session's constructor, so the channel factory and the session use matching values.
        return new TcpChannelFactory(context, 0xc0a8ea64, 0xc0a8ea01);
    }
}
