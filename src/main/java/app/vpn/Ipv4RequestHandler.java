package app.vpn;

import socks.SocksConnection;
import socks.SocksListener;

/**
 * The router page's name through the proxy: the request goes to the stats page on this phone
 * instead of out.
 */
class Ipv4RequestHandler implements SocksListener {
    final TunnelService service;

    Ipv4RequestHandler(TunnelService service) {
        this.service = service;
    }

    @Override
    public void connect(Object context, Object key, SocksConnection connection) {
        // statsPort is read on each request. The client's own proxy connection stays the stream.
        service.proxyRoutes.connect(context, key, new StatsPageConnection(connection, service.statsPort));
    }
}
