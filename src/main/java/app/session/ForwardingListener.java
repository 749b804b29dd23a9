/*
 * Turns each incoming SOCKS connection into session handling. connect passes the connection's
 * stream, along with the address, authenticator, close flag, socket and inner listener captured at
 * construction, to Subscriptions.deliver.
 */
package app.session;

import auth.Authenticator;
import socks.SocksConnection;
import socks.SocksListener;

class ForwardingListener implements SocksListener {
    private final Object localAddress;
    private final Authenticator authenticator;
    private final boolean closeAfterReceive;
    private final Object systemSocket;
    private final SocksListener socksListener;

    ForwardingListener(Object localAddress, Authenticator authenticator, boolean closeAfterReceive, Object systemSocket, SocksListener socksListener) {
        this.localAddress = localAddress;
        this.authenticator = authenticator;
        this.closeAfterReceive = closeAfterReceive;
        this.systemSocket = systemSocket;
        this.socksListener = socksListener;
    }

    /**
     * The address and error arguments are ignored; only the connection's stream is forwarded.
     */
    @Override
    public void connect(Object address, Object error, SocksConnection connection) {
        Subscriptions.deliver(connection.getStream(), localAddress, authenticator,
            closeAfterReceive, systemSocket, socksListener);
    }
}
