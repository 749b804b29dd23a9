package app.vpn;

import socks.SocksConnection;
import socks.SocksError;
import socks.SocksListener;

/**
 * The router page's name through the proxy. The page is served on port 9876 and inside the
 * tunnels; through the proxy the request is refused.
 */
class FqdnRequestHandler implements SocksListener {
    final TunnelService service;

    FqdnRequestHandler(TunnelService service) {
        this.service = service;
    }

    @Override
    public void connect(Object context, Object key, SocksConnection connection) {
        connection.fail(SocksError.NOT_SUPPORTED);
    }
}
