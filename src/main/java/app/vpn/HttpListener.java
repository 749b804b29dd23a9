/*
 * Callback for the HTTP listener that ResponseHelper.openStream opens. A successful bind arrives
 * through onResult, and the bound port goes to the PortListener only when the PortManager's
 * releasePort returns true. A BindException makes it ask for another HTTP port. If none is left,
 * the port is reported as released; otherwise a new listener opens on that port and goes to the
 * service so stop closes it. Other errors are only printed.
 */
package app.vpn;

import java.net.BindException;

import app.http.HttpRequestRouter;
import http.transfer.ResponseHelper;
import net.prinemex.HostPort;
import net.channel.ChannelConnectorFactory;
import ports.PortListener;
import ports.PortManager;
import ports.PortType;
import socks.SocksCallback;

class HttpListener implements SocksCallback {
    final TunnelService service;
    private final PortManager portManager;
    private final PortListener portListener;
    private final ChannelConnectorFactory channelFactory;
    private final HttpRequestRouter router;

    @Override
    public void onResult(Object result) {
        this.onPortBound(((HostPort) result));
    }

    HttpListener(TunnelService service, PortManager portManager, PortListener portListener,
                 ChannelConnectorFactory channelFactory, HttpRequestRouter router) {
        this.service = service;
        this.portManager = portManager;
        this.portListener = portListener;
        this.channelFactory = channelFactory;
        this.router = router;
    }

    @Override
    public void onComplete() {

    }

    public void onError(Exception ex) {
        ex.printStackTrace();

        if (ex instanceof BindException) {
            // A negative result means no further port could be allocated.
            if (this.portManager.allocatePort(PortType.HTTP) < 0) {
                this.portListener.onPortReleased(PortType.HTTP);
            } else {
                // The new listener uses this same object as its callback, so a further bind
                // failure takes this path again with the next port.
                this.service.addCloseable(ResponseHelper.openStream(this.channelFactory, new HostPort(null,
                                this.portManager.getPort(PortType.HTTP)), this, this.router,
                        16384));
            }
        }
    }

    public void onPortBound(HostPort address) {
        if (this.portManager.releasePort(PortType.HTTP)) {
            this.portListener.onPortChanged(PortType.HTTP, address.port);
        }
    }
}
