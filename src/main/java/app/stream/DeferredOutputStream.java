/*
 * Output stream counterpart of the deferred input. Each write or flush waits for the owner's
 * connection and forwards to owner.output. On an IOException before the owner is finished, it
 * marks the link pending and retries on a new connection. There is no closed check, so the loop
 * ends only on success, an exception, or awaitConnection reporting the connection unusable.
 */
package app.stream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 最初のwriteのタイミングでopenを行う
 * 
 */
class DeferredOutputStream extends OutputStream {

	private final DeferredStream owner;

	public DeferredOutputStream(final DeferredStream deferredStream) {
		super();
		owner = deferredStream;
	}

	@Override
	public void write(int b) throws IOException {
		while (true) {
			// An unusable connection, meaning finished without an error or an interrupted wait, is
			// raised as a SocketException.
			if (owner.pending && !owner.awaitConnection()) {
				throw new java.net.SocketException();
			}
			if (owner.finished) {
				owner.output.write(b);
				break;
			}
			try {
				owner.output.write(b);
				// A retry resends the whole buffer on the new connection, because bytes the failed
				// call may have sent are not tracked.
				break;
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
	}

	@Override
	public void write(byte[] buf) throws IOException {
		while (true) {
			if (owner.pending && !owner.awaitConnection()) {
				throw new java.net.SocketException();
			}
			if (owner.finished) {
				owner.output.write(buf);
				break;
			}
			try {
				owner.output.write(buf);
				break;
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
	}

	@Override
	public void write(byte[] buf, int off, int len) throws IOException {
		while (true) {
			if (owner.pending && !owner.awaitConnection()) {
				throw new java.net.SocketException();
			}
			if (owner.finished) {
				owner.output.write(buf, off, len);
				break;
			}
			try {
				owner.output.write(buf, off, len);
				break;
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
	}

	@Override
	public void flush() throws IOException {
		while (true) {
			if (owner.pending && !owner.awaitConnection()) {
				throw new java.net.SocketException();
			}
			if (owner.finished) {
				owner.output.flush();
				break;
			}
			try {
				owner.output.flush();
				break;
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
	}

	@Override
	public void close() {
		// Sets finished but leaves closed false, so the input can still read the current
		// connection.
		owner.closeOutput();
	}

}
