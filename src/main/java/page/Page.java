package page;

import app.text.TextUtils;
import http.server.HttpResponse;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import session.CloseReason;
import session.SessionHandler;
import session.SessionListener;

/**
 * A page that keeps sending messages to a browser over a started response: as
 * WebSocket text frames, or as script calls of a function in the parent frame.
 */
public abstract class Page implements SessionHandler {
	private HttpResponse response;
	/** The function the script calls name, or null for WebSocket frames. */
	private String function;
	private ByteBuffer out;
	private boolean closed;

	/** The page's next message, or null while it has none. */
	protected abstract String nextMessage();

	/** Called once the browser is gone. */
	protected abstract void onClosed();

	void attach(HttpResponse response, String function) {
		this.response = response;
		this.function = function;
		response.setHandler(this);
		response.setWriteEnabled(true);
	}

	/** Has the page's new messages sent. */
	public void push() {
		// Before attach or after close this does nothing.
		if (response != null && !closed)
			response.setWriteEnabled(true);
	}

	private ByteBuffer frame(String message) {
		if (function != null)
			return ByteBuffer.wrap(TextUtils.toUtf8Bytes("<script>parent." + function + "(\"" + message + "\")</script>\n"));
		byte[] payload = TextUtils.toUtf8Bytes(message);
		// Header length by payload size: under 126 bytes the length fits the second byte (2);
		// under 65536 it is marker 126 plus a 16-bit length (4); otherwise marker 127 plus a
		// 64-bit length (10). A 300-byte message makes a 4-byte header and a 304-byte frame.
		int header = payload.length < 126 ? 2 : payload.length < 65536 ? 4 : 10;
		ByteBuffer frame = ByteBuffer.allocate(header + payload.length);
		frame.put((byte) 0x81); // final text frame
		if (header == 2) {
			frame.put((byte) payload.length);
		} else if (header == 4) {
			frame.put((byte) 126).putShort((short) payload.length);
		} else {
			frame.put((byte) 127).putLong(payload.length);
		}
		frame.put(payload);
		frame.flip();
		return frame;
	}

	@Override
	public void setWriteChannel(WritableByteChannel channel) throws IOException {
		while (true) {
			// A frame the channel took only in part is finished before the next message is taken.
			if (out == null || !out.hasRemaining()) {
				// After close no more messages are asked for.
				String message = closed ? null : nextMessage();
				if (message == null) {
					// Nothing to send: write interest is turned off until push() turns it on
					// again.
					response.setWriteEnabled(false);
					return;
				}
				out = frame(message);
			}
			channel.write(out);
			// The channel is full; the rest stays in out for the next write callback.
			if (out.hasRemaining())
				return;
		}
	}

	/** What the browser sends is not needed; its end ends the page. */
	@Override
	public void setReadChannel(ReadableByteChannel channel) throws IOException {
		ByteBuffer discard = ByteBuffer.allocate(1024);
		// Reads until the channel gives nothing more; every byte is dropped.
		while (channel.read(discard) > 0)
			discard.clear();
	}

	@Override
	public void onAttached(SessionListener listener, Object attachment) {
	}

	@Override
	public void onClosed(CloseReason reason, Exception error) {
		// The page's onClosed() runs once however many close callbacks come.
		if (!closed) {
			closed = true;
			onClosed();
		}
	}

	@Override
	public boolean handleReadError(IOException error) {
		return false;
	}

	@Override
	public boolean handleWriteError(IOException error) {
		return false;
	}
}
