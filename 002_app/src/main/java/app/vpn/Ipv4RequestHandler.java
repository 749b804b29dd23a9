package app.vpn;

import socks.SocksConnection;
import socks.SocksError;
import socks.SocksListener;

/**
 * The router page's name through the proxy. The page is served on port 9876 and inside the
 * tunnels; through the proxy the request is refused.
 */
class Ipv4RequestHandler implements SocksListener {
    final TunnelService service;

    Ipv4RequestHandler(TunnelService service) {
        this.service = service;
    }

    @Override
    public void connect(Object context, Object key, SocksConnection connection) {
        connection.fail(SocksError.NOT_SUPPORTED);
    }
}
