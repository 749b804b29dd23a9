package app.vpn;

import app.tunnel2.CipherStreamSession;
import java.nio.channels.SocketChannel;
import net.pelvito.Dispatcher;
import net.prinemex.AddressFormatter;
import net.ralmero.SslConnection;
import util.AuthResult;

/** SSTP inside TLS (port 8822), with the certificate made for the address the client reached. */
class TlsConnectionFactory implements ConnectionFactory {
    private final TunnelService service;
    private final Dispatcher dispatcher;

    TlsConnectionFactory(TunnelService service, Dispatcher dispatcher) {
        this.service = service;
        this.dispatcher = dispatcher;
    }

    @Override
    public AuthResult createConnection(SocketChannel channel, String endpoint) {
        try {
            // One key pair serves every address. The certificate is chosen by the local address
            // the client connected to.
            CertificateBundle bundle = service.keyStore.getCertificate(AddressFormatter.ofInetAddress(channel.socket().getLocalAddress()));
            SslConnection tls = new SslConnection(dispatcher, "TLS", bundle.keyManagers, null, null, 0, false, true);
            CipherStreamSession session = service.createStreamSession(dispatcher, service.timer, service.config, service.mtu, endpoint);
            tls.setHandler(session);
            // The TLS connection is what ServerAcceptor throttles, and the session's timers are
            // its counters.
            return new AuthResult(tls, session.timers);
        } catch (java.security.GeneralSecurityException e) {
            // A key or TLS setup failure becomes unchecked and leaves createConnection, so no
            // session is made for that socket.
            throw new IllegalStateException(e);
        }
    }
}
