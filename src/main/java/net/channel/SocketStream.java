package net.channel;

import app.net.callbacks.DataHandler;
import app.net.callbacks.DuplexChannel;
import app.net.callbacks.ReadCallback;
import app.net.callbacks.ShutdownMode;
import app.net.callbacks.WriteCallback;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import net.prinemex.HandshakeState;
import net.prinemex.HostPort;
import net.zennedor.SocketAddressPair;
import session.CloseReason;
import session.SessionHandler;
import session.SessionListener;

/**
 * A socket as a {@link DuplexChannel}: the read callback is told when bytes wait and
 * pulls them; what the write callback gives is sent (a negative count: its last bytes). The socket's
 * addresses reach the handler as a {@link HandshakeState} of local and remote end.
 * Like {@link framing.FrameHandler}, but the bytes go through as they are.
 */
public class SocketStream implements DuplexChannel, SessionHandler {
	private final byte[] readBuffer;
	private final ByteBuffer readByteBuffer;
	private final byte[] writeBuffer;
	private final ByteBuffer writeByteBuffer;

	private volatile SessionListener context;
	private volatile ReadCallback decoder;
	private volatile WriteCallback encoder;
	private volatile DataHandler listener;

	/** Read bytes not taken yet start here; they end at readByteBuffer's position. */
	private int readOffset;
	private boolean delivering;
	private boolean closeAfterWrite;

	/**
	 * The write buffer starts with limit 0, so it holds nothing until write() or the write
	 * callback fills it.
	 */
	public SocketStream(int bufferSize) {
		this.readBuffer = new byte[bufferSize];
		this.readByteBuffer = ByteBuffer.wrap(readBuffer);
		this.writeBuffer = new byte[bufferSize];
		this.writeByteBuffer = ByteBuffer.wrap(writeBuffer);
		((Buffer) this.writeByteBuffer).limit(0);
	}

	private int pending() {
		return readByteBuffer.position() - readOffset;
	}

	private void consumed(int n) {
		readOffset += n;
		// Once every read byte is taken, the buffer is cleared so the next channel read has its
		// full size.
		if (readOffset == readByteBuffer.position()) {
			readOffset = 0;
			((Buffer) readByteBuffer).clear();
		}
	}

	@Override
	public void onAttached(SessionListener context, Object associatedData) {
		this.context = context;
		if (listener != null) {
			SocketAddressPair pair = (SocketAddressPair) associatedData;
			// The handler gets the socket's two addresses before any data.
			listener.onData(new HandshakeState(HostPort.of((java.net.InetSocketAddress) pair.local), HostPort.of((java.net.InetSocketAddress) pair.remote)));
		}
		context.setReadEnabled(decoder != null);
		context.setWriteEnabled(encoder != null || writeByteBuffer.hasRemaining());
	}

	@Override
	public void onClosed(CloseReason reason, Exception cause) {
		if (listener != null)
			listener.onClosed(ShutdownMode.values()[reason.ordinal()], cause);
		// The end of the read side closes the whole session.
		if (reason == CloseReason.CLOSE_READ && context != null)
			context.close();
	}

	@Override
	public void setReadChannel(ReadableByteChannel channel) throws IOException {
		// A full buffer skips the read. At end of stream with nothing pending the reader is not
		// called. Otherwise what is pending is offered.
		if (readByteBuffer.hasRemaining() && channel.read(readByteBuffer) < 0 && pending() == 0)
			return;
		deliver();
	}

	/**
	 * Tells the read callback that bytes wait, as long as it takes some: it pulls
	 * them with {@link #read(byte[], int, int)}.
	 */
	private void deliver() {
		// Guards re-entry: a read callback that calls read() or requestRead() must not start a
		// nested loop.
		if (delivering)
			return;
		delivering = true;
		try {
			while (pending() > 0 && decoder != null) {
				int before = pending();
				decoder.readEnd();
				// Stops when the callback takes nothing, so it cannot spin.
				if (pending() == before)
					break;
			}
		} finally {
			delivering = false;
		}
		if (context != null)
			context.setReadEnabled(decoder != null && readByteBuffer.hasRemaining());
	}

	@Override
	public boolean handleReadError(IOException cause) {
		return false;
	}

	@Override
	public void setWriteChannel(WritableByteChannel channel) throws IOException {
		// The rest of the last chunk goes first; only an empty buffer is refilled.
		if (writeByteBuffer.hasRemaining())
			channel.write(writeByteBuffer);
		// Refills only while each chunk goes out whole. A partial write leaves bytes and waits for
		// the next ready signal.
		while (!writeByteBuffer.hasRemaining()) {
			if (closeAfterWrite) {
				context.close();
				return;
			}
			WriteCallback wc = encoder;
			// A return of -n hands over n last bytes, e.g. -5 sends 5 bytes and then closes.
			int len = wc == null ? 0 : wc.write(writeBuffer, 0, writeBuffer.length, 0, 0);
			if (len < 0) {
				// the writer's last bytes: the stream ends once they are out
				len = -len;
				closeAfterWrite = true;
			} else if (len == 0) {
				context.setWriteEnabled(false);
				break;
			}
			((Buffer) writeByteBuffer).position(0);
			((Buffer) writeByteBuffer).limit(len);
			channel.write(writeByteBuffer);
		}
	}

	@Override
	public boolean handleWriteError(IOException cause) {
		return false;
	}

	@Override
	public void setHandler(DataHandler handler) {
		this.listener = handler;
	}

	/** Ends the stream, as {@link framing.FrameHandler#start()} does. */
	@Override
	public void start() {
		if (context != null)
			context.close();
	}

	@Override
	public void onError(Exception e) {
		if (context != null)
			context.onError(e);
	}

	@Override
	public void requestRead(ReadCallback rc, int maxLen) {
		this.decoder = rc;
		// Bytes already buffered are handed over at once.
		if (rc != null && pending() > 0)
			deliver();
		else if (context != null)
			context.setReadEnabled(rc != null);
	}

	@Override
	public int read(byte[] dst, int off, int len) {
		int n = Math.min(len, pending());
		if (n <= 0)
			return 0;
		System.arraycopy(readBuffer, readOffset, dst, off, n);
		consumed(n);
		// Inside deliver() the flag is set once at its end instead.
		if (context != null && !delivering)
			context.setReadEnabled(decoder != null && readByteBuffer.hasRemaining());
		return n;
	}

	@Override
	public boolean isReadable() {
		return true;
	}

	@Override
	public void requestWrite(WriteCallback wc, int maxLen) {
		this.encoder = wc;
		if (wc != null && context != null)
			context.setWriteEnabled(true);
	}

	@Override
	public int write(byte[] src, int off, int len) {
		// One chunk at a time: returns 0 while the previous one is unsent.
		if (writeByteBuffer.hasRemaining() || len <= 0)
			return 0;
		int n = Math.min(len, writeBuffer.length);
		System.arraycopy(src, off, writeBuffer, 0, n);
		((Buffer) writeByteBuffer).position(0);
		((Buffer) writeByteBuffer).limit(n);
		if (context != null)
			context.setWriteEnabled(true);
		return n;
	}
}
