package app.vpn;

import auth.Authenticator;
import forwarding.HandlerRegistry;
import java.net.BindException;
import net.channel.ChannelConnectorFactory;
import net.prinemex.HostPort;
import ports.PortListener;
import ports.PortManager;
import ports.PortType;
import socks.SocksCallback;
import app.session.Subscriptions;

/** Reports the proxy's port (8821), and moves it to another one when the port is taken. */
class ProxyStartCallback implements SocksCallback {
    final TunnelService service;
    private final PortManager portManager;
    private final PortListener portListener;
    private final ChannelConnectorFactory connectorFactory;
    private final Authenticator authenticator;
    private final HandlerRegistry registry;

    ProxyStartCallback(TunnelService service, PortManager portManager, PortListener portListener,
                       ChannelConnectorFactory connectorFactory, Authenticator authenticator, HandlerRegistry registry) {
        this.service = service;
        this.portManager = portManager;
        this.portListener = portListener;
        this.connectorFactory = connectorFactory;
        this.authenticator = authenticator;
        this.registry = registry;
    }

    @Override
    public void onResult(Object result) {
        // The port listener is told only when the port manager reports a change.
        if (portManager.releasePort(PortType.PROXY)) {
            portListener.onPortChanged(PortType.PROXY, ((HostPort) result).port);
        }
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onError(Exception ex) {
        if (ex instanceof BindException) {
            // A negative port means none is left, so the proxy port is reported released.
            if (portManager.allocatePort(PortType.PROXY) < 0) {
                portListener.onPortReleased(PortType.PROXY);
            } else {
                // The new listener takes this as its callback, so another bind failure moves it
                // again. It is added to the service so that stop closes it, and its fresh
                // HostRequestHandler routes through the same registry.
                service.addCloseable(Subscriptions.subscribe(connectorFactory, new HostPort(null, portManager.getPort(PortType.PROXY)),
                        authenticator, false, this, new HostRequestHandler(service, registry, service.eventLoop)));
            }
        }
    }
}
