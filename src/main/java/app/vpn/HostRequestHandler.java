package app.vpn;

import forwarding.HandlerRegistry;
import socks.SocksConnection;
import socks.SocksListener;
import timing2.Clock;

/** Where the proxy's requests go: the registry's routing, special hosts to their handlers. */
class HostRequestHandler implements SocksListener {
    final TunnelService service;
    private final HandlerRegistry registry;
    private final Clock eventLoop;

    HostRequestHandler(TunnelService service, HandlerRegistry registry, Clock eventLoop) {
        this.service = service;
        this.registry = registry;
        this.eventLoop = eventLoop;
    }

    @Override
    public void connect(Object context, Object key, SocksConnection connection) {
        // Context and key are passed on unchanged, and the registry's default handler decides the
        // route.
        registry.defaultHandler.connect(context, key, connection);
    }
}
