/*
 * Waits for an outbound channel to report data or closure, then either links it to the SOCKS
 * connection's stream or fails the connection. The pending flag makes those outcomes one-shot and
 * mutually exclusive.
 */
package forwarding;

import app.net.callbacks.DataHandler;
import app.net.callbacks.DuplexChannel;
import app.net.callbacks.ShutdownMode;
import io.forward.SslUtil;
import net.prinemex.HandshakeState;
import socks.SocksConnection;

public class StreamBridge implements DataHandler {

	@Override
	public void onData(Object token) {
		startCopy((HandshakeState) token);
	}

	private final DuplexChannel source;
	private final SocksConnection destination;
	private boolean pending;

	public StreamBridge(SocksConnection destination, DuplexChannel source) {
		this.source = source;
		this.destination = destination;
		this.pending = true;
		// Registering in the constructor means the channel can call back as soon as the bridge
		// exists.
		source.setHandler(this);
	}

	public void startCopy(HandshakeState token) {
		if (this.pending) {
			this.pending = false;
			SslUtil.link(this.source, this.destination.getStream(), 65536, 8192);
		}
	}

	@Override
	public void onClosed(ShutdownMode mode, Exception error) {
		if (this.pending) {
			this.pending = false;
			// A close before any data fails the request with null; the shutdown mode and error are
			// not passed on.
			this.destination.fail(null);
		}
	}
}
