/*
 * Wraps the session handler of one accepted socket. When the socket closes, it reports a
 * disconnect message built from the four timeout counts of the connection's TimerWheel, marks the
 * ConnectionInfo closed and passes the connection's id to the service.
 */
package app.vpn;

import forward.ForwardingHandler;
import messages.SocketDisconnectMessage;
import session.SessionHandler;

class ConnectionHandler extends ForwardingHandler {
    final ServerAcceptor acceptor;
    private final ConnectionInfo info;
    private final int index;

    ConnectionHandler(ServerAcceptor acceptor, SessionHandler handler, ConnectionInfo info,
                      int index) {
        super(handler);

        this.acceptor = acceptor;
        this.info = info;
        this.index = index;
    }

    @Override
    protected void finishClose(boolean flag, Throwable error) {
        try {
            // Any failure while reporting is swallowed, so the closed flag and the service
            // callback below still run.
            acceptor.service.payloadVisitor.visit(new SocketDisconnectMessage(this.info.source.longTimeouts.count(),
                    this.info.source.mediumTimeouts.count(), this.info.source.shortTimeouts.count(),
                    this.info.source.extraTimeouts.count()));
        } catch (Exception ignored) {
        }

        this.info.closed = true;
        acceptor.service.onStart(this.index);
    }
}
