/*
 * Creates a duplex stream for a SOCKS request, reporting errors to a handler.
 */
package socks;

import app.net.callbacks.DuplexChannel;
import app.util.ErrorHandler;

public interface SocksStreamFactory {
    DuplexChannel createStream(Object request, ErrorHandler errorHandler);
}
