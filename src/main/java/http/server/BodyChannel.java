/*
 * Presents a request body as a ReadableByteChannel: bytes already buffered with the headers are
 * handed out first, then reads go to the source channel, capped so they never run past the
 * declared total length. Subclasses get one callback when the buffered bytes run out.
 */
package http.server;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

abstract class BodyChannel implements ReadableByteChannel {
	private byte[] data;
	private final int dataLength;
	private int dataPosition;
	// Bytes still to come from source; negative when the length is unknown
	private int remaining;
	public ReadableByteChannel source;
	
	public BodyChannel(byte[] data, int totalLength) {
		this.data = data;
		this.dataLength = data.length;
		this.dataPosition = 0;
		this.remaining = totalLength - dataLength;
		this.source = null;
	}

	@Override
	public int read(ByteBuffer buffer) throws IOException {
		int n;
		
		if (dataPosition < dataLength) {
			n = Math.min(dataLength - dataPosition, buffer.remaining());
			buffer.put(data, dataPosition, n);
			dataPosition += n;
			
			// Happens once, when the last buffered byte is copied; the array is dropped and
			// onDataConsumed fires.
			if (dataPosition == dataLength) {
				data = null;
				onDataConsumed();
			}
		}
		else if (remaining == 0)
			n = -1;
		else if (source == null)
			n = 0;
		else if (remaining <= 0 || buffer.remaining() <= remaining) {
			n = source.read(buffer);
			if (remaining > 0 && n > 0)
				remaining -= n;
		}
		else {
			// The buffer has more room than the body has bytes left, so the limit is narrowed for
			// this read (remaining 15 at position 0 gives limit 15) and restored even if the read
			// throws.
			int l = buffer.limit();
			((Buffer) buffer).limit(buffer.position() + remaining);
			try {
				n = source.read(buffer);
				remaining -= n;
			} finally {
				((Buffer) buffer).limit(l);
			}
		}
		return n;
	}
	
	public boolean hasData() {
		return dataPosition < dataLength;
	}
	
	protected abstract void onDataConsumed();
}
