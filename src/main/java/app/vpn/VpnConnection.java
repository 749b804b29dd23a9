package app.vpn;

import addr.Prober;
import app.auth.AuthResolver;
import app.config.Config;
import app.link.Link;
import app.tunnel.AbstractTunnelSession;
import firewall.ChannelFactory;
import firewall.NetworkContext;
import firewall.TcpChannelFactory;
import gallatro.PacketScheduler;
import net.pelvito.Dispatcher;
import portforward.ForwardFactory;
import timing2.Clock;

/** The IP tunnel's session with the companion client (port 8824). */
class VpnConnection extends AbstractTunnelSession {
    final TunnelService service;

    VpnConnection(TunnelService service, Dispatcher dispatcher, byte delimiter, int clientAddress, int localAddress,
                  Integer dns, Integer dns2, Clock eventLoop, Prober prober, ForwardFactory forwardFactory,
                  PacketScheduler scheduler, Link config, int mtu, String address, Config defaultConfig,
                  AuthResolver authResolver) {
        // All connection state and the auth flow live in the base session; this class adds only
        // the channel factory and the two callbacks.
        super(dispatcher, delimiter, clientAddress, localAddress, dns, dns2, eventLoop, prober, forwardFactory,
                scheduler, config, mtu, address, defaultConfig, authResolver);
        this.service = service;
    }

    @Override
    protected ChannelFactory createHandler(NetworkContext context) {
        // A new factory is built on each call, bound to the context passed in.
        return new TcpChannelFactory(context, 0xc0a8ea64, 0xc0a8ea01);
    }

    /** The session answers the client itself; the code needs nothing more here. */
    @Override
    protected void onAuthResult(int code) {
    }

    /**
     * Nothing is kept once authentication completes.
     */
    @Override
    protected void onAuthComplete(String user, String hostname) {
    }
}
