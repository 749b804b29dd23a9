/*
 * Error callback for an outbound stream; every error, whatever its kind, fails the pending SOCKS
 * request with NOT_SUPPORTED.
 */
package forwarding;

import app.util.ErrorHandler;
import socks.SocksConnection;
import socks.SocksError;

class ForwardFailureHandler implements ErrorHandler {

	final RoutingHandler owner;
	private final SocksConnection connection;

	ForwardFailureHandler(RoutingHandler owner, SocksConnection connection) {
		this.owner = owner;
		this.connection = connection;
	}

	@Override
	public void onError(Exception error) {
		this.connection.fail(SocksError.NOT_SUPPORTED);
	}
}
