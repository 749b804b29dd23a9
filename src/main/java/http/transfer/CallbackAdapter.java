/*
 * Adapts a ResponseCallback to a SocksListener; each connect wraps the connection's stream in a
 * new ResponseConnection.
 */
package http.transfer;

import socks.SocksConnection;
import socks.SocksListener;

class CallbackAdapter implements SocksListener {
    private final ResponseCallback callback;
    /**
     * Holds the constructor's bufferSize value despite its name.
     */
    private final int index;

    CallbackAdapter( ResponseCallback callback, int bufferSize ) {
        this.callback = callback;
        this.index = bufferSize;
    }

    @Override
    public void connect( Object request, Object location, SocksConnection connection ) {
        ResponseHelper.wrap( connection.getStream(), callback, index );
    }
}
