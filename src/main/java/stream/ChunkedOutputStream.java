package stream;

import java.io.OutputStream;

/**
 * An output stream that writes data using a ChunkSource implementation.
 * What the length and content of each chunk means depends on whichever source
 * this stream writes to; an instance of this class merely turns a series of
 * byte-wise write() events into a series of read() events.
 * Note that the semantics of close() and detach() deviate from the norm.
 */
public class ChunkedOutputStream extends OutputStream {
	
	private boolean finished, lastChunk;
	private byte[] buffer;
	private int position;
	private final ChunkSource source;
	
	public ChunkedOutputStream(ChunkSource chunkSource) {
		finished = false;
		// lastChunk is cleared by every written byte. It is set again only when the source returns
		// a negative size.
		lastChunk = true;
		buffer = null;
		position = 0;
		source = chunkSource;
	}
	
	@Override
	public void write(int b) {
		if (buffer == null) {
			// determine the first chunk size
			int sz = source.size2();
			// The zero-length buffer still marks the source as started, so this write and any
			// later one throw.
			if (sz == 0) {
				finished = true;
				source.finish();
			}
			if (sz < 0)
				sz = -sz;
			// 524288000 is 500 × 1024 × 1024.
			if (sz > 524288000 /* 500 MiB */)
				throw new StreamLimitException();
			buffer = new byte[sz];
		}
		if (finished)
			throw new StreamLimitException();
		
		// write this byte into the current chunk
		lastChunk = false;
		buffer[position++] = (byte)b;
		
		// hand the chunk to the source whenever it is full
		if (position == buffer.length) {
			// the source answers with the size of the next chunk
			int sz = source.read(buffer, 0, position);
			// A negative size allows the data to end before the next chunk starts.
			if (sz < 0) {
				lastChunk = true;
				sz = -sz;
			} else if (sz == 0) {
				finished = true;
				source.finish();
				// Returning here leaves the buffer full, so the next write throws.
				return;
			}
			if (sz > 524288000 /* 500 MiB */)
				throw new StreamLimitException();
			buffer = new byte[sz];
			position = 0;
		}
	}

	@Override
	public void write(byte[] buf, int off, int len) {
		if (off < 0 || len < 0 || off+len > buf.length)
			throw new IndexOutOfBoundsException();
		for (int i = off; i < off+len; i++)
			write(buf[i]);
	}

	@Override
	public void write(byte[] buf) {
		for (byte b : buf)
			write(b);
	}

	@Override
	public void close() {
		// an unfinished stream may only end where the source allows the data
		// to end; then the source is finished here
		if (buffer != null && !finished) {
			// the data ends in the middle of a chunk
			if (!lastChunk)
				throw new StreamLimitException();
			finished = true;
			source.finish();
		}
	}
	
	/**
	 * Completes writing and gives the chunk source of this output stream.
	 * @return the ChunkSource using which this stream is interpreted.
	 * @throws StreamLimitException if the data written so far does not end
	 * where the source allows it to end.
	 */
	public ChunkSource detach() {
		// With nothing written, size2 and finish are never called.
		if (buffer == null) {
			// nothing has been written yet
			finished = true;
		} else {
			// the data may end here, so finish the source
			if (lastChunk) {
				finished = true;
				source.finish();
			}
		}
		// If the data stopped in the middle of a chunk, the stream remains unfinished after
		// throwing.
		if (!finished)
			throw new StreamLimitException();
		return source;
	}
	
}
