/*
 * Static helpers that join a SocksConnector to the HTTP response layer. openStream opens a
 * connection through the connector, with a CallbackAdapter built by toCallback as its listener.
 * wrap constructs a ResponseConnection around an existing channel and keeps no reference, so any
 * effect comes from that constructor.
 */
package http.transfer;

import app.net.callbacks.DuplexChannel;
import java.io.Closeable;
import socks.SocksCallback;
import socks.SocksConnector;
import socks.SocksListener;

public class ResponseHelper {

    static public Closeable openStream(
            SocksConnector connector,
            Object destination,
            SocksCallback helper,
            ResponseCallback callback,
            int bufferSize ) {
        return connector.open( destination, helper, toCallback( callback, bufferSize ) );
    }

    static public SocksListener toCallback( ResponseCallback callback, int bufferSize ) {
        return new CallbackAdapter( callback, bufferSize );
    }

    /*
     * Does the same job as new ResponseConnection(...).
     */
    static public void wrap( DuplexChannel stream, ResponseCallback callback, int bufferSize ) {
        new ResponseConnection( stream, callback, bufferSize );
    }
}
