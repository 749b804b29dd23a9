package net.channel;

import app.net.callbacks.DuplexChannel;
import app.util.ErrorHandler;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import net.pelvito.Dispatcher;
import net.prinemex.HandshakeState;
import net.prinemex.HostPort;
import net.zennedor.ClientSocket;
import net.zennedor.NioServer;
import session.CloseReason;
import socks.SocksCallback;
import socks.SocksConnection;
import socks.SocksError;
import socks.SocksFactory;
import socks.SocksListener;

/**
 * Sockets on the NIO loop as {@link DuplexChannel}s: listeners whose accepted
 * connections go to a {@link SocksListener}, and outgoing connections.
 */
public class ChannelConnectorFactory implements SocksFactory {
	/**
	 * The read and write buffer size of each stream, also given to outgoing sockets.
	 */
	private static final int BUFFER_SIZE = 16384;
	private final Dispatcher dispatcher;

	public ChannelConnectorFactory(Dispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	/**
	 * Listens on the given {@link HostPort} (no address: all of them). The bound
	 * address goes to the callback's onResult, a failure to its onError, the end
	 * to onComplete; each accepted connection goes to the listener.
	 */
	@Override
	public Closeable open(Object request, SocksCallback callback, SocksListener listener) {
		HostPort local = (HostPort) request;
		// The port-only constructor binds the wildcard address.
		InetSocketAddress address = local.address == null ? new InetSocketAddress(local.port)
				: new InetSocketAddress(local.address.toInetAddress(), local.port);
		NioServer server = new NioServer(address) {
			@Override
			protected void onBound(InetSocketAddress bound) {
				callback.onResult(HostPort.of(bound));
			}

			@Override
			protected void onAccepted(SocketChannel channel) {
				SocketStream stream = new SocketStream(BUFFER_SIZE);
				// The listener gets the stream before the socket is submitted, so its handlers are
				// in place before the socket is attached.
				listener.connect(request, null, new SocksConnection() {
					// A refused connection closes the stream; start() ends it.
					public void fail(SocksError error) {
						stream.start();
					}

					public DuplexChannel getStream() {
						return stream;
					}

					public Object getRequest() {
						return request;
					}
				});
				ClientSocket socket = new ClientSocket(channel);
				socket.setHandler(stream);
				dispatcher.submit(socket);
			}

			@Override
			protected void onClosed() {
				callback.onComplete();
			}

			@Override
			protected boolean handleError(Exception e) {
				// Closes the server before reporting. Returning true tells the loop the error is
				// dealt with.
				close();
				callback.onError(e);
				return true;
			}
		};
		dispatcher.submit(server);
		return server;
	}

	/** Connects to the second end of the {@link HandshakeState}; a failure goes to the error handler. */
	@Override
	public DuplexChannel createStream(Object request, ErrorHandler errorHandler) {
		// The request must be a HandshakeState whose second end is a HostPort with an address.
		HostPort target = (HostPort) ((HandshakeState) request).second;
		SocketStream stream = new SocketStream(BUFFER_SIZE);
		try {
			ClientSocket socket = new ClientSocket(target.address.toInetAddress(), target.port, BUFFER_SIZE);
			socket.setHandler(stream);
			dispatcher.submit(socket);
		} catch (RuntimeException e) {
			// The stream is returned even when the socket could not be made. It is then never
			// attached.
			errorHandler.onError(e);
		}
		return stream;
	}
}
