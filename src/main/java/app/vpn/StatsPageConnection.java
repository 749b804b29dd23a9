package app.vpn;

import app.net.callbacks.DuplexChannel;
import net.prinemex.Address;
import net.prinemex.HandshakeState;
import net.prinemex.HostPort;
import socks.SocksConnection;
import socks.SocksError;

/** A proxy request for the router page's name, turned to the stats page on this phone. */
class StatsPageConnection implements SocksConnection {
    private final SocksConnection request;
    private final HandshakeState target;

    StatsPageConnection(SocksConnection request, int statsPort) {
        this.request = request;
        this.target = new HandshakeState((HostPort) ((HandshakeState) request.getRequest()).source,
                new HostPort(new Address(127, 0, 0, 1), statsPort));
    }

    @Override
    public void fail(SocksError error) {
        // Failures and the stream pass through to the wrapped request unchanged.
        request.fail(error);
    }

    @Override
    public DuplexChannel getStream() {
        return request.getStream();
    }

    @Override
    public Object getRequest() {
        return target;
    }
}
