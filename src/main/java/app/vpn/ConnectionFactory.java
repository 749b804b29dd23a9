package app.vpn;

import java.nio.channels.SocketChannel;
import util.AuthResult;

/** Makes the session for a connection an acceptor took: its handler and its traffic counters. */
interface ConnectionFactory {

    /**
     * ServerAcceptor casts the result's first element to SessionHandler and its second to
     * TimerWheel, so every implementation must return them in that order.
     */
    AuthResult createConnection(SocketChannel channel, String endpoint);
}
