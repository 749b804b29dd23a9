package app.vpn;

import app.tunnel.AbstractTunnelSession;
import java.nio.channels.SocketChannel;
import net.pelvito.Dispatcher;
import util.AuthResult;

/** The IP tunnel of the companion client (port 8824). */
class DirectConnectionFactory implements ConnectionFactory {
    private final TunnelService service;
    private final Dispatcher dispatcher;

    DirectConnectionFactory(TunnelService service, Dispatcher dispatcher) {
        this.service = service;
        this.dispatcher = dispatcher;
    }

    @Override
    public AuthResult createConnection(SocketChannel channel, String endpoint) {
        // service.timer is passed as the stats handler, and it is null when the stats page could
        // not be started. The channel itself is not used here.
        AbstractTunnelSession session = service.createTunnelSession(dispatcher, service.timer, service.config, service.mtu, endpoint);
        return new AuthResult(session.codec, session.timers);
    }
}
