package app.session;

import app.net.callbacks.DuplexChannel;
import io.forward.SslUtil;
import net.prinemex.HandshakeState;
import socks.SocksConnection;
import socks.SocksError;

/** The SOCKS5 reply to a CONNECT request (RFC 1928). */
class SessionHandler implements SocksConnection {
	/**
	 * VER 5, REP 0 (succeeded), RSV, ATYP 1 (IPv4), then an all-zero bound address and port.
	 */
	private static final byte[] SOCKS5_GRANT_REPLY = new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 };
	private final DuplexChannel channel;
	private final HandshakeState connection;

	@Override
	public Object getRequest() {
		return connection;
	}

	public SessionHandler(DuplexChannel channel, HandshakeState connection) {
		this.channel = channel;
		this.connection = connection;
	}

	/** Replies with the code for the error: host unreachable, refused, not allowed, not supported, or a general failure. */
	@Override
	public void fail(SocksError error) {
		// The table follows SocksError's declaration order, so reordering that enum changes the
		// replies. A null error gives code 1.
		byte code = error == null ? 1 : new byte[] { 4, 5, 2, 7 }[error.ordinal()];
		SslUtil.writeBytes(channel, new byte[] { 5, code, 0, 1, 0, 0, 0, 0, 0, 0 });
	}

	@Override
	public DuplexChannel getStream() {
		return SslUtil.createStream(channel, connection, SOCKS5_GRANT_REPLY);
	}
}
