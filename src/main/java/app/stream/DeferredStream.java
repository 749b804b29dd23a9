/*
 * Base class for a lazily opened, reconnecting connection shared by one input and one output
 * stream. The first stream call runs awaitConnection, which lets one caller per open cycle run the
 * subclass's doOpen while the others block on lock. doOpen, or code it starts, ends the wait by
 * calling connect with the streams or fail with an error, and these two methods notify the waiting
 * threads. After a dropped link the streams set pending again, so the next call reopens with
 * doOpen(true). finished is one-way: after a close, shutdown or fail, awaitConnection returns
 * false or rethrows the stored error.
 */
package app.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 入力・出力ストリームが最初に使われたときに接続を開始し、接続が確立するまで待たせる
 * 
 */
public abstract class DeferredStream {
	volatile InputStream input = null;
	volatile OutputStream output = null;
	/**
	 * Set by the first connect and passed to doOpen, so a reopen can be told apart from the first
	 * open.
	 */
	volatile boolean connected = false;
	/**
	 * これが一度trueになったら後でfalseになることはない
	 */
	volatile boolean finished = false;
	/**
	 * Stops the input loops, and closeOutput leaves it unset.
	 */
	volatile boolean closed = false;
	/**
	 * True until connect supplies streams, and set again by the streams after a dropped link.
	 */
	volatile boolean pending = true;
	/**
	 * Marks an open in progress, so later callers wait instead of calling doOpen again.
	 */
	volatile boolean connecting = false;
	/**
	 * Stored by fail or a failed doOpen, and rethrown to every later awaitConnection.
	 */
	volatile IOException error = null;
	private final InputStream inputStream;
	private final OutputStream outputStream;

	public DeferredStream() {
		inputStream = new DeferredInputStream(this);
		outputStream = new DeferredOutputStream(this);
	}
	/**
	 * Guards the check and set of connecting, and is the monitor that waiters block on.
	 */
	private final Object lock = new Object();

	/**
	 * 入力ストリーム・出力ストリームを使って良いか 例外が発生した場合は確立出来なかったことと同義
	 * 抽象メソッドのオーバーライド側も同様
	 * 
	 * @return 使えるならtrue 使わなくていいならfalse
	 * @throws IOException
	 *             もう使えない場合
	 */
	public final boolean awaitConnection() throws IOException {
		boolean c = false;
		synchronized (lock) {
			// Fast path: the current connection is already usable.
			if (!pending) {
				return true;
			}
				if (finished) {
					if (error != null) {
						throw error;
					}
					return false;
				} else {
					// 最初の呼び出し元だけが接続を開始する
					if (!connecting) {
						connecting = true;
						c = true;
					}
				}
			
		}
		if (c) {
			try {
				// Runs outside the lock so waiters, connect and fail can take it.
				doOpen(connected);
			} catch (Throwable t) {
				if (!finished) {
					onFinish();
				}
				finished = true;
				closed = true;
				if (t instanceof IOException) {
					error = (IOException) t;
					throw error;
				}
				return false;
			}
		}
		synchronized (lock) {
			// The loop re-checks after each wakeup and ends when connect clears pending or
			// finished is set.
			while (pending) {
				if (finished) {
					break;
				}
				try {
					lock.wait();
				} catch (InterruptedException ignore) {
					// An interrupt gives up and reports the connection unusable.
					return false;
				}
			}
		}
		if (finished) {
			if (error != null) {
				throw error;
			}
			return false;
		}
		return true;
	}

	/**
	 * 入力ストリームを取得する
	 * 
	 * 読み出し時に必要なら接続を待つ null が返ることはない
	 * 
	 * @return 入力ストリーム
	 */
	public final InputStream getInputStream() {
		return inputStream;
	}

	/**
	 * 出力ストリームを取得する
	 * 
	 * 書き込み時に必要なら接続を待つ null が返ることはない
	 * 
	 * @return 出力ストリーム
	 */
	public final OutputStream getOutputStream() {
		return outputStream;
	}

	/**
	 * このオブジェクトを完全に停止させ、以降は利用できなくする
	 */
	public final void shutdown() {
		if (!finished) {
			onFinish();
		}
		finished = true;
		closed = true;
		doClose();
	}

	/**
	 * inputのclose メソッドの先で使う
	 */
	public final void closeInput() {
		if (!finished) {
			onFinish();
		}
		finished = true;
		closed = true;
		onInputClose();
	}

	/**
	 * outputのclose メソッドの先で使う
	 */
	public final void closeOutput() {
		if (!finished) {
			onFinish();
		}
		// closed stays false, so the input can still read the current connection.
		finished = true;
		// closedは立てない
		onOutputClose();
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * 接続前に何もいらないor既にある場合はオーバーライド不要
	 */
	protected void beforeConnect() {
	}

	/**
	 * 待たせておいたスレッドを動かす メソッド自体は速やかにreturnするようにすること
	 * 
	 * @param in
	 *            入力ストリーム
	 * @param out
	 *            出力ストリーム
	 */
	protected final void connect(final InputStream in, final OutputStream out) {
		beforeConnect();
		connecting = false;
		connected = true;
		input = in;
		output = out;
		// pending is cleared last, so a thread that sees it false also sees the new input and
		// output.
		pending = false;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * 待機スレッドを起こし、失敗として終了させる なんの後処理もできないことに注意
	 */
	protected final void fail(final IOException e) {
		if (!finished) {
			onFinish();
		}
		connecting = false;
		// error is set before finished, so a woken waiter that sees finished also finds the error.
		error = e;
		finished = true;
		closed = true;

		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * close時にサブクラス固有の後処理があるならオーバーライド 省略した場合はdoClose()と同じ
	 */
	protected void onInputClose() {
		doClose();
	}

	protected void onOutputClose() {
		doClose();
	}

	/**
	 * ストリーム利用をやめるときに呼び出されるので 必要ならば後処理
	 */
	protected abstract void doClose();

	/**
	 * ストリームが必要になったとき呼び出される
	 */
	protected abstract void doOpen(boolean connected) throws IOException;

	/**
	 * ストリームが使えなくなり、接続し直しが必要になったとき
	 */
	protected void onReset() {
	}

	/**
	 * 終了状態になるときに呼び出される
	 */
	protected void onFinish() {
	}
}
