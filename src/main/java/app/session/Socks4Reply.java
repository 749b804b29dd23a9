/*
 * Wraps one SOCKS4 or SOCKS4a request as a SocksConnection for the listener. fail writes the fixed
 * eight-byte reject reply to the client channel, ignoring the error, and getStream gives
 * SslUtil.createStream the channel, the target HandshakeState and the eight-byte grant reply.
 */
package app.session;

import app.net.callbacks.DuplexChannel;
import io.forward.SslUtil;
import net.prinemex.HandshakeState;
import socks.SocksConnection;
import socks.SocksError;

class Socks4Reply implements SocksConnection {

	private static final byte[] SOCKS4_REJECT_REPLY = new byte[] { 4, 91, 1, 2, 3, 4, 5, 6 };
	private static final byte[] SOCKS4_GRANT_REPLY = new byte[] { 0, 90, 1, 2, 3, 4, 5, 6 };

	private final DuplexChannel channel;
	private final HandshakeState connection;

	@Override
	public Object getRequest() {
		return getConnection();
	}

	public Socks4Reply(DuplexChannel channel, HandshakeState connection) {
		this.channel = channel;
		this.connection = connection;
	}

	public HandshakeState getConnection() {
		return connection;
	}

	@Override
	public void fail(SocksError error) {
		SslUtil.writeBytes(channel, SOCKS4_REJECT_REPLY);
	}

	@Override
	public DuplexChannel getStream() {
		return SslUtil.createStream(channel, connection, SOCKS4_GRANT_REPLY);
	}
}
