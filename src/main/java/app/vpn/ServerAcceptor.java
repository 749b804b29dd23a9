/*
 * An NIO server socket for one PortType that turns each accepted channel into a tracked, throttled
 * session. On accept, it builds the connection through its ConnectionFactory and wraps the session
 * handler in a ThrottledChannel whose enabled state follows the service's wifiDirect flag. It then
 * assigns an id from the shared static counter, records a ConnectionInfo in the static connections
 * list, notifies the service and hands a ClientSocket to the dispatcher. On a bind failure it asks
 * for another port, starts a replacement acceptor if one is available, and then closes itself.
 */
package app.vpn;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

import app.link.TimerWheel;
import ports.PortListener;
import ports.PortManager;
import ports.PortType;
import net.NetUtils;
import net.pelvito.Dispatcher;
import net.zennedor.ClientSocket;
import net.zennedor.NioServer;
import util.AuthResult;
import session.SessionHandler;
import throttle.ThrottledChannel;

class ServerAcceptor extends NioServer {
    final TunnelService service;
    private final PortType portType;
    private final PortManager portManager;
    private final PortListener portListener;
    private final ConnectionFactory connectionFactory;
    private final Dispatcher dispatcher;

    ServerAcceptor(TunnelService service, int port, int backlog, PortType portType,
                   PortManager portManager, PortListener portListener,
                   ConnectionFactory connectionFactory, Dispatcher dispatcher) {
        super(port, backlog);

        this.service = service;
        this.portType = portType;
        this.portManager = portManager;
        this.portListener = portListener;
        this.connectionFactory = connectionFactory;
        this.dispatcher = dispatcher;
    }

    protected void onClosed() {

    }

    @Override
    protected void onBound(InetSocketAddress address) {
        if (this.portManager.releasePort(this.portType)) {
            this.portListener.onPortChanged(this.portType, address.getPort());
        }
    }

    @Override
    protected void onAccepted(SocketChannel channel) {
        String endpoint = NetUtils.formatSocketAddress(channel.socket().getRemoteSocketAddress());
        AuthResult auth = this.connectionFactory.createConnection(channel, endpoint);
        // The two casts rely on the ConnectionFactory placing the session handler first in the
        // AuthResult and the TimerWheel second.
        ThrottledChannel throttledChannel = new ThrottledChannel((SessionHandler) auth.first(), this.service
                .eventLoop, this.service.executor, this.service.mtu);

        // Set before registering, so a new channel starts in the current state; later changes
        // reach it through setWifiDirect.
        throttledChannel.setEnabled(this.service.wifiDirect);
        this.service.addDisableable(throttledChannel);

        // The id is read before the increment, so ids run 3, 4, up to 99999 and then wrap back to
        // 3. The counter is a plain static int that is updated without locking.
        int connectionId = TunnelService.connectionCounter;

        long currentTime = System.currentTimeMillis();
        TunnelService.connectionCounter += 1;

        if (TunnelService.connectionCounter == 100000) {
            TunnelService.connectionCounter = 3;
        }

        ConnectionInfo connectionInfo = new ConnectionInfo((TimerWheel) auth.second(), connectionId,
                currentTime, endpoint);

        TunnelService.connections.add(connectionInfo);
        this.service.onConnect(connectionId, currentTime, endpoint);

        ClientSocket clientSocket = new ClientSocket(channel);

        clientSocket.setHandler(new ConnectionHandler(this, throttledChannel, connectionInfo,
                connectionId));
        this.dispatcher.submit(clientSocket);
    }

    @Override
    protected boolean handleError(Exception ex) {
        if (ex instanceof BindException) {
            if (this.portManager.allocatePort(this.portType) < 0) {
                this.portListener.onPortReleased(this.portType);
            } else {
                this.service.addCloseable(this.service.createAcceptor(this.dispatcher, this.portType, this.portManager,
                        this.portListener, this.connectionFactory));
            }
        }

        // Every error closes this acceptor and returns true; any replacement was already created
        // above.
        this.close();

        return true;
    }
}
