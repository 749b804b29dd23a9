/*
 * Opens a SOCKS request, returning a Closeable handle to cancel it.
 */
package socks;

import java.io.Closeable;

public interface SocksConnector {
    Closeable open(Object request, SocksCallback callback, SocksListener listener);
}
