package http.server;

import app.buffer.slice.ByteSlice;
import app.text.TextUtils;
import http.HttpHeaders;
import http.HttpRequestHead;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Collections;
import java.util.Iterator;
import session.CloseReason;
import session.SessionHandler;
import session.SessionListener;

/**
 * One HTTP/1.x connection of an {@link HttpServer}: reads a request, has the server
 * handle it, and writes the {@link ResponseBuilder} it returns, or hands the
 * connection to the {@link HttpResponse} the handler started. Keeps the connection
 * for the next request when the client allows.
 */
class ResponseConnection implements SessionHandler {
	/**
	 * Starting value for the per-header value iterator in HttpResponse.
	 */
	static final Iterator EMPTY_ITERATOR = Collections.emptyIterator();

	private final HttpServer server;
	private final Object attachment;
	private final byte[] readBuffer;
	private final ByteBuffer readByteBuffer;
	private final int maxBufferSize;
	private final ResponseBuilder defaultResponse, notFoundResponse, errorResponse;
	private final int headerFreeIndex, bodyFreeIndex;

	private SessionListener listener;
	/** The response a handler started, which now owns the connection. */
	HttpResponse response;
	private HttpRequestHead head = new HttpRequestHead();
	private byte[] body;
	private int bodyLength;
	private ByteBuffer output;
	private boolean keepAlive;
	private ResponseBuilder sent;

	ResponseConnection(HttpServer server, Object attachment, byte[] readBuffer, ByteBuffer readByteBuffer, int maxBufferSize,
			ResponseBuilder defaultResponse, ResponseBuilder notFoundResponse, int headerFreeIndex,
			ResponseBuilder errorResponse, int bodyFreeIndex, boolean writeFirst) {
		this.server = server;
		this.attachment = attachment;
		this.readBuffer = readBuffer;
		this.readByteBuffer = readByteBuffer;
		this.maxBufferSize = maxBufferSize;
		this.defaultResponse = defaultResponse;
		this.notFoundResponse = notFoundResponse;
		this.headerFreeIndex = headerFreeIndex;
		this.errorResponse = errorResponse;
		this.bodyFreeIndex = bodyFreeIndex;
	}

	@Override
	public void onAttached(SessionListener listener, Object attachment) {
		this.listener = listener;
		listener.setReadEnabled(true);
	}

	void setReadEnabled(boolean enabled) {
		listener.setReadEnabled(enabled);
	}

	void setWriteEnabled(boolean enabled) {
		listener.setWriteEnabled(enabled);
	}

	void close() {
		listener.close();
	}

	void onError(Exception e) {
		listener.onError(e);
	}

	/**
	 * From here on, reads and writes go to the response.
	 */
	void onResponseStarted(HttpResponse response) {
		this.response = response;
		server.submit(response);
		listener.setReadEnabled(true);
	}

	@Override
	public void setReadChannel(ReadableByteChannel channel) throws IOException {
		if (response != null) {
			response.readFrom(channel);
			return;
		}
		if (output != null) { // a response is being written: the next request waits
			listener.setReadEnabled(false);
			return;
		}
		((Buffer) readByteBuffer).clear();
		// One read per call, and the head is parsed from the start of readBuffer each time.
		int n = channel.read(readByteBuffer);
		if (n <= 0)
			return;
		int pos = 0;
		if (body == null) {
			int end = head.parse(readBuffer, 0, n);
			// -2 is answered with defaultResponse, and the connection closes. Any other negative
			// value waits for more input.
			if (end == -2) {
				respond(defaultResponse, false);
				return;
			}
			if (end < 0)
				return;
			pos = end;
			// A missing or non-numeric Content-Length counts as 0, and an empty body completes the
			// request at once.
			int length = head.getHeaders().getIntValue("Content-Length", 0);
			// Bodies larger than maxBufferSize are refused with defaultResponse.
			if (length < 0 || length > maxBufferSize) {
				respond(defaultResponse, false);
				return;
			}
			body = new byte[length];
			bodyLength = 0;
		}
		// Bytes past the end of the body in this read are not kept.
		int take = Math.min(n - pos, body.length - bodyLength);
		System.arraycopy(readBuffer, pos, body, bodyLength, take);
		bodyLength += take;
		if (bodyLength == body.length)
			handle();
	}

	/** Runs the complete request through the server. */
	private void handle() {
		String uri = head.getUri();
		int q = uri.indexOf('?');
		HttpHeaders headers = head.getHeaders();
		String connection = headers.getFirstLower("Connection");
		// HTTP/1.1 and later keep the connection unless the client sent "close"; HTTP/1.0 keeps it
		// only on "keep-alive".
		keepAlive = head.getMinorVersion() >= 1 ? !"close".equals(connection) : "keep-alive".equals(connection);
		HttpRequest request = new HttpRequest(this, attachment, keepAlive, head.getMethod(),
				q < 0 ? uri : uri.substring(0, q), q < 0 ? "" : uri.substring(q + 1),
				head.getMajorVersion(), head.getMinorVersion(), headers, body, bodyLength);
		// Reset before the handler runs, so the next request starts a fresh parse.
		head = new HttpRequestHead();
		body = null;
		ResponseBuilder builder;
		try {
			builder = server.handle(request, attachment);
		} catch (Exception e) {
			// The exception text goes into errorResponse, and the connection is kept as the
			// request asked.
			respond(fill(errorResponse, bodyFreeIndex, String.valueOf(e)), keepAlive);
			return;
		}
		// The handler answered through its own response, so there is nothing more to send here.
		if (request.committed)
			return;
		if (builder == null)
			builder = fill(notFoundResponse, headerFreeIndex, request.getPath());
		respond(builder, keepAlive);
	}

	/** A template with its empty chunk filled with the (escaped) text. */
	private static ResponseBuilder fill(ResponseBuilder template, int index, String text) {
		ResponseBuilder builder = template.copy();
		if (index >= 0) {
			// & is replaced first so the entities added after it are not escaped again. A negative
			// index leaves the chunks as they are.
			String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			builder.bodyChunks.set(index, new ByteSlice(TextUtils.toUtf8Bytes(escaped)));
		}
		return builder;
	}

	private void respond(ResponseBuilder builder, boolean keepAlive) {
		this.keepAlive = keepAlive;
		int length = 0;
		for (Object chunk : builder.bodyChunks)
			length += chunk == null ? 0 : ((ByteSlice) chunk).length;
		// The status line is always HTTP/1.1. Content-Length is the sum of the non-null chunks,
		// and the whole response is built in one buffer.
		StringBuilder text = new StringBuilder("HTTP/1.1 ").append(builder.statusCode).append(' ').append(builder.reasonPhrase).append("\r\n");
		for (String name : builder.headers.names())
			for (String value : builder.headers.getValues(name))
				text.append(name).append(": ").append(value).append("\r\n");
		text.append("Content-Length: ").append(length).append("\r\n");
		if (!keepAlive)
			text.append("Connection: close\r\n");
		text.append("\r\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] top = TextUtils.toUtf8Bytes(text.toString());
		out.write(top, 0, top.length);
		for (Object chunk : builder.bodyChunks)
			if (chunk != null)
				out.write(((ByteSlice) chunk).array, ((ByteSlice) chunk).offset, ((ByteSlice) chunk).length);
		output = ByteBuffer.wrap(out.toByteArray());
		sent = builder;
		listener.setWriteEnabled(true);
	}

	@Override
	public void setWriteChannel(WritableByteChannel channel) throws IOException {
		if (response != null) {
			response.writeTo(channel);
			return;
		}
		if (output == null) {
			listener.setWriteEnabled(false);
			return;
		}
		channel.write(output);
		// On a partial write, wait for the next writable callback.
		if (output.hasRemaining())
			return;
		output = null;
		// After the last byte is out, the builder is notified, and then the next request is read
		// or the connection closes.
		sent.onFinish();
		listener.setWriteEnabled(false);
		if (keepAlive)
			listener.setReadEnabled(true);
		else
			listener.close();
	}

	@Override
	public void onClosed(CloseReason reason, Exception error) {
		// Without a response, a closed read side closes the connection only when nothing is left
		// to write.
		if (response != null)
			response.onClosed(reason, error);
		else if (reason == CloseReason.CLOSE_READ && output == null)
			listener.close();
	}

	@Override
	public boolean handleReadError(IOException error) {
		return response != null && response.handleIOException(error);
	}

	@Override
	public boolean handleWriteError(IOException error) {
		return response != null && response.handleIOExceptionLater(error);
	}
}
