/*
 * Wraps one HTTP CONNECT request as a SocksConnection for the listener, holding the client channel
 * and the HandshakeState built from the request's target. The listener then calls fail, which
 * writes the fixed bad gateway reply bytes to the client, or getStream, which passes the channel,
 * the state and the success reply bytes to SslUtil.createStream.
 */
package app.session;

import app.net.callbacks.DuplexChannel;
import io.forward.SslUtil;
import net.prinemex.HandshakeState;
import socks.SocksConnection;
import socks.SocksError;

class ConnectReply implements SocksConnection {

	private static final byte[] BAD_GATEWAY_RESPONSE = new byte[] { 72, 84, // HT
			84, 80, // TP
			47, 49, // /1
			46, 49, // .1
			32, 53, // _5
			48, 50, // 02
			32, 66, // _B
			97, 100, // ad
			32, 71, // _G
			97, 116, // at
			101, 119, // ew
			97, 121, // ay
			13, 10, // CRLF
			13, 10 // CRLF
	};

	private static final byte[] OK_RESPONSE = new byte[] { 72, 84, // HT
			84, 80, // TP
			47, 49, // /1
			46, 49, // .1
			32, 50, // _2
			48, 48, // 00
			32, 79, // _O
			75, 13, // K CR
			10, // LF
			13, 10 // CRLF
	};

	private final DuplexChannel channel;
	private final HandshakeState connection;

	@Override
	public Object getRequest() {
		return getConnection();
	}

	public ConnectReply(DuplexChannel channel, HandshakeState connection) {
		this.channel = channel;
		this.connection = connection;
	}

	public HandshakeState getConnection() {
		return connection;
	}

	@Override
	public void fail(SocksError error) {
		// The SocksError argument is not read, so every failure sends the same reply.
		SslUtil.writeBytes(channel, BAD_GATEWAY_RESPONSE);
	}

	@Override
	public DuplexChannel getStream() {
		return SslUtil.createStream(channel, connection, OK_RESPONSE);
	}
}
