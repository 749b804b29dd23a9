/*
 * A pending SOCKS request with its stream and a way to fail it.
 */
package socks;

import app.net.callbacks.DuplexChannel;

public interface SocksConnection {
    void fail(SocksError error);

    DuplexChannel getStream();

    Object getRequest();
}
