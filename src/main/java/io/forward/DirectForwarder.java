package io.forward;

import app.net.callbacks.DataHandler;
import app.net.callbacks.DuplexChannel;
import app.net.callbacks.ReadCallback;
import app.net.callbacks.ShutdownMode;
import app.net.callbacks.WriteCallback;

/**
 * Sends the buffered bytes out through the source channel first, acting as the source's write
 * callback. Only after that are reads, writes and callbacks passed through.
 */
class DirectForwarder implements DataHandler, WriteCallback, DuplexChannel {
	/** The source channel. Is never null. */
	private final DuplexChannel s;
	/** Set to true if onData() is supposed to keep the supplied payload and not discard it. */
	private final boolean keepData;
	/** If the source channel signaled us a payload, keep it here until pushing into the target or on close. */
	private Object data;

	/** The data buffer to write data from. */
	private byte[] buffer;
	/** The offset into the data buffer. */
	private int offset;
	/** The remaining number of bytes in the data buffer. */
	private int count;

	/** If true, the entire data has been written and the buffer has been discarded. */
	private boolean done;

	/** Downstream data handler receiving payload and shutdown notifications. */
	private DataHandler target;
	/** Downstream read callback. */
	private ReadCallback handler;
	private int readFlags;
	/** Downstream write callback. */
	private WriteCallback extra;
	private int writeFlags;
	/** If non-null, the source channel was shut down in the corresponding direction. */
	private ShutdownMode shutdown;
	/** If shutdown is non-null and this is non-null also, the source has signaled an exception on shutdown. */
	private Exception exc;

	/**
	 * Create a new forwarder from the supplied source channel and the accompanying first data buffer.
	 *
	 * @param source     The source channel to wrap into this forwarder.
	 * @param preserve   Whether to keep the payload supplied to onData().
	 * @param data       The initial payload data signaled to onData().
	 * @param buffer     The buffer the supplied data resides in.
	 * @param start      The offset within that buffer where the relevant data starts.
	 * @param length     The number of bytes to use from that buffer, starting from start.
	 */
	public DirectForwarder(DuplexChannel source, boolean preserve, Object data, byte[] buffer, int start, int length) {
		this.s = source; this.keepData = preserve; this.data = data; this.buffer = buffer; this.offset = start; this.count = length;
		done = false; target = null; handler = null; readFlags = 0; extra = null; writeFlags = 0;
		shutdown = null; exc = null;

		// Connect to source directly and set up output
		s.setHandler(this);
		// Registers itself as the writer, so the buffered bytes go out without waiting for a
		// downstream write request.
		s.requestWrite(this, 1);
	}

	@Override public boolean isReadable() { return s.isReadable(); }
	/**
	 * Both directions report 0 until the buffered bytes have been written.
	 */
	@Override public int read(byte[] buffer, int offset, int length) { return done ? s.read(buffer, offset, length) : 0; }
	@Override public int write(byte[] buffer, int offset, int length) { return done ? s.write(buffer, offset, length) : 0; }

	@Override
	public void requestWrite(WriteCallback extra, int flags) {
		if (extra != this.extra || flags != writeFlags) {
			this.extra = extra; this.writeFlags = flags;
			if (done) s.requestWrite(extra, flags);
		}
	}

	@Override
	public void onData(Object data) {
		// Each payload signal re-registers the write, in case buffered bytes remain.
		if (keepData) this.data = data;
		// Register again for writing the buffered data
		s.requestWrite(this, 1);
	}

	@Override
	public void onClosed(ShutdownMode shutdown, Exception exc) {
		this.shutdown = shutdown;
		this.exc = exc;
		if (target != null)
			target.onClosed(shutdown, exc);
	}

	@Override
	public void setHandler(DataHandler target) {
		if (target != this.target) {
			if (this.target != null && target != null)
				this.target.onClosed(ShutdownMode.MIGRATE, null);
			this.target = target;
			if (this.target != null) {
				// If the source channel is intact but closed, try to push in the data and signal EOF
				if (shutdown != null) {
					if (data != null && shutdown == ShutdownMode.CLOSE_READ) {
						this.target.onData(data);
						this.target.onClosed(ShutdownMode.CLOSE_READ, null);
					} else {
						this.target.onClosed(shutdown, exc);
					}
				} else if (done) {
					// Deliver the payload once the buffer has been written
					this.target.onData(data);
				}
			}
		}
	}

	@Override
	public void requestRead(ReadCallback handler, int flags) {
		if (handler != this.handler || flags != readFlags) {
			this.handler = handler; this.readFlags = flags;
			if (done)
				s.requestRead(handler, flags);
		}
	}

	@Override
	public int write(byte[] buffer, int offset, int length, int unused1, int unused2) {
		// For example, with count 10 and length 16, all ten bytes are copied and 10 is returned.
		// With length 4, four bytes are copied and six remain.
		if (length >= count) {
			System.arraycopy(this.buffer, this.offset, buffer, offset, count);
			this.buffer = null;
			// The target sees the payload before the stored callbacks are handed to the source.
			if (target != null) target.onData(data);
			done = true; // Even if target is null
			s.requestRead(handler, readFlags);
			s.requestWrite(extra, writeFlags);
			return count;
		} else {
			System.arraycopy(this.buffer, this.offset, buffer, offset, length);
			this.offset += length; this.count -= length;
			return length;
		}
	}

	@Override
	public void writeEnd() {
		// On a partial write, for example 3 of 10 bytes, offset moves by 3 and count drops to 7.
		int r = s.write(buffer, offset, count);
		if (r == count) {
			buffer = null;
			if (target != null) target.onData(data);
			done = true; // Even if target is null
			s.requestRead(handler, readFlags);
			s.requestWrite(extra, writeFlags);
		} else {
			offset += r; count -= r;
		}
	}

	@Override
	public boolean onWriteError(Exception e) {
		// Always reports the error as not handled.
		return false;
	}

	@Override
	public void start() {
		s.start();
	}

	@Override
	public void onError(Exception e) {
		s.onError(e);
	}
}
