/*
 * Listens on one address and passes each accepted channel to HttpServer.accept with the attachment
 * given at creation; its other callbacks do nothing, and handleError returns false.
 */
package http.server;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import net.zennedor.NioServer;

class ListenSocket extends NioServer {
	final HttpServer server;
	private final Object attachment;
	
	ListenSocket(HttpServer server, InetSocketAddress address, Object attachment) {
		super(address);
		this.server = server;
		this.attachment = attachment;
	}
	
	@Override
	protected void onBound(InetSocketAddress address) {
	}
	
	@Override
	protected void onAccepted(SocketChannel channel) {
		server.accept(channel, attachment);
	}

	@Override
	protected void onClosed() {
	}

	@Override
	protected boolean handleError(Exception e) {
		return false;
	}
}
