/*
 * Moves delimited frames between a channel pair and callbacks, with a CobsCodec doing the body
 * escaping. Incoming octets collect in readBuffer. There, a state machine in setReadChannel,
 * driven by offset and pendingCount, finds a delimiter, decodes the header and hands the body to
 * the ReadCallback. If the callback takes nothing, the body is held in WAITING until read() drains
 * it. Outgoing payloads are placed at index 4 of writeBuffer by the WriteCallback or write(),
 * encoded in place by prepareFrame, and drained by setWriteChannel before the next one is
 * requested; onAttached, requestRead and requestWrite switch read and write interest on the
 * SessionListener.
 */
package framing;

import app.net.callbacks.DataHandler;
import app.net.callbacks.DuplexChannel;
import app.net.callbacks.ReadCallback;
import app.net.callbacks.ShutdownMode;
import app.net.callbacks.WriteCallback;
import app.cobs.CobsCodec;
import session.CloseReason;
import session.SessionHandler;
import session.SessionListener;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Implements byte framing: each frame starts with a delimiter octet, followed by
 * a header and an escaped body that are handled by a {@link CobsCodec}.
 */
public class FrameHandler implements DuplexChannel, SessionHandler {
	// encoder-related members
	private final int writeFrameSize;
	/**
	 * Holds one outgoing frame, with the delimiter at index 0 and the payload placed from index 4
	 * and encoded in place.
	 */
	private final byte[] writeBuffer;
	private final ByteBuffer writeByteBuffer;

	// decoder-related members
	private final ByteBuffer readByteBuffer;
	/**
	 * Twice readCapacity long, though readByteBuffer exposes only the first readCapacity octets to
	 * channel reads.
	 */
	private final byte[] readBuffer;
	private final int readCapacity;
	private final int maxBodySize;
	private final byte delimiter;
	private final CobsCodec scanner;

	/**
	 * Volatile, so these references, replaced through onAttached, requestRead, requestWrite and
	 * setHandler, are seen across threads.
	 */
	private volatile SessionListener context;
	private volatile ReadCallback decoder;
	private volatile WriteCallback encoder;
	private volatile DataHandler listener;
	
	// reader state
	private ReadState state;
	/**
	 * Index in readBuffer of the current frame's delimiter, or of the next octet to scan while in
	 * DELIMITER state.
	 */
	private int offset;
	/**
	 * Octets still needed before the state machine can advance. Zero or below means enough is
	 * buffered, and a negative value counts octets already read beyond the current frame.
	 */
	private int pendingCount;
	
	/**
	 * Last non-negative result of beginDecode, used to step offset past the current frame.
	 */
	private int delimiterIndex;
	private int reserved = 0;
	
	/**
	 * Constructs a new instance
	 * @param delimiter the octet value to use as the delimiter
	 * @param maxBodySize the maximum size of message body that this instance can read
	 * @param writeFrameSize the largest unescaped payload this instance can write
	 */
	public FrameHandler(byte delimiter, int maxBodySize, int writeFrameSize) {
		if(maxBodySize < 1 || writeFrameSize < 1)
			throw new IllegalArgumentException();
		this.scanner = new CobsCodec(delimiter);
		this.delimiter = delimiter;
		this.maxBodySize = maxBodySize;
		// For the default 65535: 65535/252 = 260, plus 5, plus 65535, gives 65800; the write
		// buffer below is sized the same way.
		this.readCapacity = (maxBodySize / 252) + 5 + maxBodySize;
		this.readBuffer = new byte[2 * readCapacity];
		this.readByteBuffer = ByteBuffer.wrap(readBuffer, 0, readCapacity);
		this.state = ReadState.DELIMITER;
		// The first read waits for four octets before the state machine runs.
		this.pendingCount = 4;
		this.offset = 0;
		this.writeFrameSize = writeFrameSize;
		this.writeBuffer = new byte[writeFrameSize / 252 + 5 + writeFrameSize];
		// Every outgoing frame begins with the delimiter, and with limit 0 set next, no frame is
		// pending until prepareFrame runs.
		this.writeBuffer[0] = delimiter;
		this.writeByteBuffer = ByteBuffer.wrap(writeBuffer);
		((Buffer) this.writeByteBuffer).limit(0);
	}

	/**
	 * Constructs a new instance using the default maximum message body size and
	 * write buffer size
	 * @param delimiter the delimiter to use
	 */
	public FrameHandler(byte delimiter) {
		this(delimiter, 0x0FFFF, 0x0FFFF);
	}

	@Override
	public void onAttached(SessionListener context, Object associatedData) {
		this.context = context;
		if(listener != null)
			listener.onData(associatedData);
		// A body held in WAITING must first be drained through read(), so read interest stays off
		// meanwhile.
		if(decoder != null && state != ReadState.WAITING)
			context.setReadEnabled(true);
		if(writeByteBuffer.hasRemaining())
			context.setWriteEnabled(true);
		else
			if(encoder != null) {
				// With nothing pending, asks the encoder for a first payload written at index 4,
				// up to writeFrameSize octets.
				int len = encoder.write(writeBuffer, 4, writeFrameSize, 0, 0);
				if(len > 0)
					prepareFrame(len);
				else
					context.setWriteEnabled(false);
			} else
				context.setWriteEnabled(false);
	}

	@Override
	public void onClosed(CloseReason reason, Exception cause) {
		// ShutdownMode is picked by CloseReason's ordinal, so both enums must list matching
		// constants in the same order; a read-side close then closes the whole session.
		if(listener != null)
			listener.onClosed(ShutdownMode.values()[reason.ordinal()], cause);
		if(reason == CloseReason.CLOSE_READ && context != null)
			context.close();
	}

	@Override
	public void setReadChannel(ReadableByteChannel rdr) throws IOException {
		if(decoder == null) {
			context.setReadEnabled(false);
			return;
		}
		if(this.pendingCount > 0) {
			// When fewer octets remain than are pending, the limit is moved to position plus
			// pendingCount; end of stream returns with all state unchanged.
			int finalLim = this.readByteBuffer.position() + this.pendingCount;
			if(this.readByteBuffer.remaining() < pendingCount)
				((Buffer) this.readByteBuffer).limit(finalLim);
			int n = rdr.read(this.readByteBuffer);
			if(n < 0)
				return;
			this.pendingCount -= n;
		}
		int avail;
// A break leaves only the switch, so the loop tests pendingCount again and otherwise returns to
// wait for the next read.
reslice:
		while(this.pendingCount <= 0) {
			switch(this.state) {
			case DELIMITER:
				int limit = this.readByteBuffer.position();
				// Each skipped non-delimiter octet moves offset on and adds one to pendingCount,
				// so four octets are still wanted after any later delimiter.
				while(this.offset < limit) {
					if(readBuffer[this.offset] == this.delimiter) {
						this.state = ReadState.HEADER;
						continue reslice;
					}
					this.offset++;
					++this.pendingCount;
				}
				// No delimiter in the buffered data, so it is dropped and reading restarts at
				// index 0.
				this.offset = 0;
				((Buffer) this.readByteBuffer).position(0); // prepare for next read
				((Buffer) this.readByteBuffer).limit(this.readCapacity);
				if(this.pendingCount == 4)
					return;
				throw new IllegalStateException(); // should be unreachable
			case HEADER:
				this.delimiterIndex = this.scanner.beginDecode(this.readBuffer, this.offset + 1);
				if(this.delimiterIndex >= 0) {
					// A frame too large for readCapacity is skipped by stepping offset four octets
					// on and searching for a delimiter again.
					if(this.delimiterIndex > this.readCapacity) { // jumbo frame skip
						this.offset += 4;
						this.pendingCount += 4;
						this.state = ReadState.DELIMITER;
						break;
					}
					// With the four octets from offset already counted, this asks for
					// delimiterIndex + 1 octets from offset in all; for example, delimiterIndex 20
					// adds 17 to pendingCount.
					this.pendingCount += this.delimiterIndex - 3;
					this.state = ReadState.BODY;
					continue reslice;
				}
				// A negative result moves offset on by its magnitude and asks for as many more
				// octets, then the header is decoded again from there.
				this.offset -= this.delimiterIndex;
				this.pendingCount -= this.delimiterIndex;
				this.state = ReadState.HEADER;
				continue reslice;
				
			case BODY:
				avail = this.scanner.nextDecoded();
				// A negative count restarts the loop in BODY state without delivering anything.
				if(avail < 0) {
					continue reslice;
				}
				// bodies larger than maxBodySize are skipped without delivery
				if(avail <= this.maxBodySize) {
					ReadCallback rc = this.decoder;
					if(rc == null) {
						this.context.setReadEnabled(false);
						return;
					}
					// The body is handed over in place, four octets after the delimiter.
					int n = rc.read(this.readBuffer, this.offset + 4, 
							avail, 0, 0);
					if(n <= 0) { // no consumer at this time
						this.context.setReadEnabled(false);
						// WAITING keeps offset and delimiterIndex, so read() can later deliver
						// this same body.
						this.state = ReadState.WAITING;
						return;
					}
				}
				// Zero means the frame ended exactly at the buffered data, so the buffer restarts
				// empty. Otherwise offset moves to the octet after this frame and four more octets
				// are wanted for the next header.
				if(this.pendingCount == 0) {
					this.offset = 0;
					this.pendingCount = 4;
					((Buffer) this.readByteBuffer).position(0); // this prevents the read from filling up
					((Buffer) this.readByteBuffer).limit(this.readCapacity);
				} else {
					this.offset += 1 + this.delimiterIndex;
					this.pendingCount += 4;
				}
				this.state = ReadState.DELIMITER;
				break;
				
			case WAITING:
				this.context.setReadEnabled(false);
				return;
			}
		}
	}

	@Override
	public boolean handleReadError(IOException cause) {
		return false;
	}

	@Override
	public void setWriteChannel(WritableByteChannel wr) throws IOException {
		// A partly written frame is flushed first; the loop then pulls and writes new frames until
		// a write leaves octets unsent or the encoder supplies none.
		if(writeByteBuffer.hasRemaining())
			wr.write(writeByteBuffer);
		while(!writeByteBuffer.hasRemaining()) {
			WriteCallback enc = encoder;
			if(enc == null) {
				this.context.setWriteEnabled(false);
				break; // end of write;
			}
			int len = enc.write(this.writeBuffer, 4, writeFrameSize, 0, 0);
			if(len <= 0) {
				this.context.setWriteEnabled(false);
				break; // end of write;
			}
			prepareFrame(len);
			wr.write(writeByteBuffer);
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

	@Override
	public void start() {
		if(this.context != null)
			this.context.close();
	}

	@Override
	public void onError(Exception ioe) {
		if(this.context != null)
			this.context.onError(ioe);
	}

	@Override
	public void requestRead(ReadCallback rc, int mtu) {
		this.decoder = rc;
		// Read interest is on only with a callback and no body held in WAITING.
		if(this.context != null)
			this.context.setReadEnabled(rc != null && state != ReadState.WAITING);
	}

	@Override
	public int read(byte[] dst, int ofs, int len) {
		// Only a body held in WAITING is delivered; otherwise, or for len 0 or below, nothing is
		// copied and 0 is returned.
		if(len > 0 && state == ReadState.WAITING) {
			len = Math.min(scanner.nextDecoded(), len);
			if(dst != readBuffer || ofs != offset + 4) // avoid unnecessary copying
				System.arraycopy(readBuffer, offset + 4, dst, ofs, len);
			// Afterwards the reader moves past the frame, adds four wanted octets and returns to
			// DELIMITER, re-enabling read interest when a decoder is registered.
			if(this.pendingCount == 0) {
				this.offset = 0;
				((Buffer) this.readByteBuffer).position(0);
				((Buffer) this.readByteBuffer).limit(this.readCapacity);
			} else
				this.offset += 1 + this.delimiterIndex;
			this.pendingCount += 4;
			state = ReadState.DELIMITER;
			if(this.decoder != null) {
				// schedule next iteration
				context.setReadEnabled(true);
			}
		} else
			len = 0;
		return len;
	}

	@Override
	public boolean isReadable() {
		return true;
	}

	@Override
	public void requestWrite(WriteCallback wc, int mtu) {
		this.encoder = wc;
		// Only a non-null callback turns write interest on; setWriteChannel turns it off once no
		// encoder or payload remains.
		if(wc != null && context != null)
			this.context.setWriteEnabled(true);
	}

	private void prepareFrame(int len) {
		// The limit fl + 1 exposes writeBuffer octets 0 through fl, starting with the delimiter
		// set in the constructor.
		int fl = this.scanner.encodeInPlace(this.writeBuffer, 4, len);
		((Buffer) writeByteBuffer).position(0);
		((Buffer) writeByteBuffer).limit(fl + 1);
		if(context != null)
			context.setWriteEnabled(true); // to restart the write cycle
	}

	@Override
	public int write(byte[] src, int ofs, int len) {
		// A new frame is refused while the previous one is still unsent.
		if(writeByteBuffer.hasRemaining() || len <= 0)
			return 0;
		// Longer input is truncated: with writeFrameSize 65535, len 70000 returns 65535 and the
		// caller must resend the rest.
		int bl = Math.min(len, writeFrameSize);
		if(src != writeBuffer || ofs != 4)
			System.arraycopy(src, ofs, writeBuffer, 4, bl);
		prepareFrame(bl);
		return bl;
	}
}
