/*
 * Opens a SOCKS listener whose connections each get a new SocksProxyHandler. subscribe wraps the
 * caller's settings in a ForwardingListener and hands it to connector.open; that listener's
 * connect later calls deliver, which builds the handler from the connection stream and the same
 * settings.
 */
package app.session;

import app.net.callbacks.DuplexChannel;
import auth.Authenticator;
import socks.SocksCallback;
import socks.SocksConnector;
import socks.SocksListener;

import java.io.Closeable;

public class Subscriptions {
    public static Closeable subscribe(
            SocksConnector connector,
            Object localAddress,
            Authenticator authenticator,
            boolean closeAfterOneReceive,
            SocksCallback callback,
            SocksListener socksListener) {

        // On this path the wrapper always carries a null system socket, and the Closeable comes
        // straight from connector.open.
        return connector.open(localAddress, callback,
                wrapListener(localAddress, authenticator, closeAfterOneReceive, null, socksListener));
    }

    private static SocksListener wrapListener (
            Object localAddress,
            Authenticator authenticator,
            boolean closeAfterOnReceive,
            Object systemSocket,
            SocksListener socksListener) {

        return new ForwardingListener(localAddress, authenticator,
                closeAfterOnReceive, systemSocket, socksListener);
    }

    static void deliver(
            DuplexChannel connection,
            Object localAddress,
            Authenticator authenticator,
            boolean closeAfterOnReceive,
            Object systemSocket,
            SocksListener socksListener) {

        // The new handler is not stored or returned here.
        new SocksProxyHandler(connection, localAddress, authenticator,
                closeAfterOnReceive, systemSocket, socksListener);
    }
}
