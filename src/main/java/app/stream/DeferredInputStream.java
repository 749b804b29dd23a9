/*
 * Input stream over the owner's current connection. Each read, skip or available first blocks in
 * owner.awaitConnection until a connection exists, then forwards to owner.input. While the owner
 * is not finished, an IOException or early end of stream is treated as a dropped link: onReset
 * fires, pending is set, and the loop waits for a new connection and retries. Once finished is
 * set, calls go straight to the current stream and its errors reach the caller. All state lives in
 * the owner's volatile fields, shared with the output stream and the thread that connects.
 */
package app.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * 最初のreadのタイミングでopenを行う
 * 
 */
class DeferredInputStream extends InputStream {
	private final DeferredStream owner;

	public DeferredInputStream(final DeferredStream owner) {
		super();
		this.owner = owner;
	}

	@Override
	public int available() throws IOException {
		// The loop ends once the owner is closed by closeInput, shutdown, fail or a failed open,
		// and then reports 0.
		while (!owner.closed) {
			if (owner.pending) {
				if (!owner.awaitConnection()) {
					break;
				}
			}
			if (owner.finished) {
				return owner.input.available();
			}
			try {
				final int ret = owner.input.available();
				// A non-negative count returns on the first pass, so in practice only an
				// IOException leads to a reconnect here.
				if (ret >= 0 || owner.finished) {
					return ret;
				}
			} catch (IOException e) {
				if (owner.finished) {
					// 上流側にはclose();が呼ばれている
					throw e;
				}
			}
			// If the output stream of the same owner already flagged the drop, onReset is not
			// called a second time.
			if (!owner.pending) {
				owner.onReset();
			}
			owner.pending = true;

		}
		return 0;
	}

	@Override
	public int read() throws IOException {
		while (!owner.closed) {
			if (owner.pending) {
				if (!owner.awaitConnection()) {
					return -1;
				}
			}
			if (owner.finished) {
				return owner.input.read();
			}
			try {
				final int ret = owner.input.read();
				// A -1 while not finished means the link ended early. For example, the peer closes
				// after 10 bytes, this read returns -1, pending is set, and the next pass reopens
				// through doOpen(true) and reads from the new stream.
				if (ret >= 0 || owner.finished) {
					return ret;
				}
			} catch (IOException e) {
				if (owner.finished) {
					// 上流側にはclose();が呼ばれている
					throw e;
				}
			}
			if (!owner.pending) {
				owner.onReset();
			}
			owner.pending = true;
		}
		return -1;
	}

	@Override
	public int read(final byte[] b) throws IOException {
		while (!owner.closed) {
			if (owner.pending) {
				if (!owner.awaitConnection()) {
					// A connection that cannot be used yields 0 here, not -1 as in read().
					return 0;
				}
			}
			if (owner.finished) {
				return owner.input.read(b);
			}
			try {
				final int ret = owner.input.read(b);
				if (ret >= 0 || owner.finished) {
					return ret;
				}
			} catch (IOException e) {
				if (owner.finished) {
					// 上流側にはclose();が呼ばれている
					throw e;
				}
			}
			if (!owner.pending) {
				owner.onReset();
			}
			owner.pending = true;
		}
		return -1;
	}

	@Override
	public int read(final byte[] b, final int off, final int len)
			throws IOException {
		while (!owner.closed) {
			if (owner.pending) {
				if (!owner.awaitConnection()) {
					return 0;
				}
			}
			if (owner.finished) {
				return owner.input.read(b, off, len);
			}
			try {
				final int ret = owner.input.read(b, off, len);
				if (ret >= 0 || owner.finished) {
					return ret;
				}
			} catch (IOException e) {
				if (owner.finished) {
					// 上流側にはclose();が呼ばれている
					throw e;
				}
			}
			if (!owner.pending) {
				owner.onReset();
			}
			owner.pending = true;
		}
		return -1;
	}

	@Override
	public void close() {
		// Marks the owner finished and closed, so every input loop stops and output calls no
		// longer retry.
		owner.closeInput();
	}

	@Override
	public long skip(long n) throws IOException {
		// Negative counts skip nothing.
		if ( n < 0) {
			return 0;
		}
		while (!owner.closed) {
			if (owner.pending) {
				if (!owner.awaitConnection()) {
					return 0;
				}
			}
			if (owner.finished) {
				return owner.input.skip(n);
			}
			try {
				final long ret = owner.input.skip(n);
				// Here a result of 0, not only an exception, counts as a dropped link and triggers
				// a reopen.
				if (ret > 0 || owner.finished) {
					return ret;
				}
			} catch (IOException e) {
				if (owner.finished) {
					// 上流側にはclose();が呼ばれている
					throw e;
				}
			}
			if (!owner.pending) {
				owner.onReset();
			}
			owner.pending = true;
		}
		return 0;
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public void mark(int readlimit) {
		// markには対応しないため何もしない
	}

	/**
	 * markに対応しないため何もしない
	 * 
	 */
	@Override
	public void reset() {
	}

}
