/*
 * Connects a Dispatcher, listening sockets and per-connection ResponseConnection handlers, and
 * subclasses supply handle to answer each request. The constructor finds the placeholder chunk
 * index in the 404 and error templates once and passes both indexes to every connection. Every
 * connection created by one server receives the same read buffer and ByteBuffer.
 */
package http.server;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import net.pelvito.Dispatcher;
import net.pelvito.FlagTask;
import net.zennedor.ClientSocket;
import session.SessionHandler;

public abstract class HttpServer {
	private final Dispatcher dispatcher;
	private final int port;

	private final int headerFreeIndex;
	private final int bodyFreeIndex;
	private final ResponseBuilder defaultResponse;
	private final ResponseBuilder notFoundResponse;
	private final ResponseBuilder errorResponse;
	
	private final byte[] readBuffer;
	private final ByteBuffer readByteBuffer;

	public HttpServer(Dispatcher dispatcher, int bufferSize, int port) {
		// With the default templates, the 404 body is [start, null, end], giving headerFreeIndex
		// 1, and the error body has no null chunk, giving bodyFreeIndex -1.
		this(dispatcher, bufferSize, port, ResponseBuilder.badRequest(), ResponseBuilder.notFound(), ResponseBuilder.internalServerError());
	}
	
	public HttpServer(	Dispatcher dispatcher, int bufferSize, int port,
						ResponseBuilder defaultResponse,
						ResponseBuilder notFoundResponse,
						ResponseBuilder errorResponse) {
		this.dispatcher = dispatcher;
		this.port = port;
		this.defaultResponse = defaultResponse;
		this.notFoundResponse = notFoundResponse;
		this.errorResponse = errorResponse;

		// Index of the placeholder (null) chunk in each template, or -1
		int freeIndex = -1;
		for (int i = 0; i < notFoundResponse.bodyChunks.size(); i++) {
			if (notFoundResponse.bodyChunks.get(i) == null) {
				freeIndex = i;
				break;
			}
		}
		this.headerFreeIndex = freeIndex;
		
		freeIndex = -1;
		for (int i = 0; i < errorResponse.bodyChunks.size(); i++) {
			if (errorResponse.bodyChunks.get(i) == null) {
				freeIndex = i;
				break;
			}
		}
		this.bodyFreeIndex = freeIndex;

		this.readBuffer = new byte[bufferSize];
		this.readByteBuffer = ByteBuffer.wrap(readBuffer);
	}

	public abstract ResponseBuilder handle(HttpRequest request, Object attachment);
	
	public Closeable listen(int port) {
		// Binds to the port given here with a null attachment; the port field passed to
		// connections is not used for binding.
		return listenOn(new InetSocketAddress(port), null);
	}
	
	public Closeable listenOn(InetSocketAddress address, Object attachment) {
		ListenSocket socket = new ListenSocket(this, address, attachment);
		// The dispatcher runs the socket; closing the returned handle closes it.
		dispatcher.submit(socket);
		return socket;
	}
	
	public void accept(SocketChannel channel, Object attachment) {
		accept(channel, attachment, false);
	}
	
	public void accept(SocketChannel channel, Object attachment, boolean writeFirst) {
		ClientSocket socket = new ClientSocket(channel);
		// The attachment and writeFirst flag travel with this connection's handler.
		socket.setHandler(new ResponseConnection(this, attachment, readBuffer, readByteBuffer, port, defaultResponse, notFoundResponse, headerFreeIndex, errorResponse, bodyFreeIndex, writeFirst));
		dispatcher.submit(socket);
	}

	public SessionHandler createConnection(Object attachment) {
		// Gives a handler for a channel the caller manages itself, always with writeFirst false.
		return new ResponseConnection(this, attachment, readBuffer, readByteBuffer, port, defaultResponse, notFoundResponse, headerFreeIndex, errorResponse, bodyFreeIndex, false);
	}

	void submit(FlagTask task) {
		dispatcher.submit(task);
	}
}
