package app.vpn;

import app.tunnel2.CipherSession;
import java.nio.channels.SocketChannel;
import net.pelvito.Dispatcher;
import util.AuthResult;

/** PPP over plain TCP (port 8823). */
class PlainConnectionFactory implements ConnectionFactory {
    private final TunnelService service;
    private final Dispatcher dispatcher;

    PlainConnectionFactory(TunnelService service, Dispatcher dispatcher) {
        this.service = service;
        this.dispatcher = dispatcher;
    }

    @Override
    public AuthResult createConnection(SocketChannel channel, String endpoint) {
        // The session serves as the handler, and its timers serve as the counters. No TLS is
        // involved on this port.
        CipherSession session = service.createCipherSession(dispatcher, service.timer, service.config, service.mtu, endpoint);
        return new AuthResult(session, session.timers);
    }
}
