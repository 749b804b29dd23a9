package app.frame;

import app.cobs.CobsCodec;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Each frame is written as the marker followed by the encoded bytes, which start three bytes
 * before the data offset.
 */
public class FrameEncoder {

	private final boolean strict;
	private final boolean resync;
	private final boolean flushOnClose;

	private final OutputStream output;
	private final CobsCodec encoder;
	private final byte marker;
	private final byte[] buffer;
	private final int bufferSize;

	public FrameEncoder(OutputStream output, byte marker) {

		this.strict = false;

		this.resync = true;

		this.flushOnClose = false;

		if (output == null) {
			throw new NullPointerException();
		}

		this.output = output;
		this.encoder = new CobsCodec(marker);
		this.marker = marker;

		this.buffer = null;
		this.bufferSize = 0;

	}

	/**
	 * Encodes the given data in place and writes it to the stream as one
	 * frame, preceded by the marker. Four bytes before the offset must be
	 * writable, and room for the appended code bytes is needed after the
	 * data.
	 * 
	 * @param buffer   the input buffer
	 * @param offset   the start of the data
	 * @param length   the length of the data
	 * @throws IOException  if writing to the stream fails
	 * @see            FrameDecoder#nextFrame()
	 */
	public void writeFrame(byte[] buffer, int offset, int length) throws IOException {

		int count;

		// This constructor always sets bufferSize to 0, so the caller's array is encoded in place.
		if (this.bufferSize == 0) {

			count = this.encoder.encodeInPlace(buffer, offset, length);

			// frame delimiter in front of the length header
			buffer[offset -4] = this.marker;

			// write encoded frame
			this.output.write(buffer, offset -4, 1 +count);

			return;

		} else {
			count = Math.min(length, this.bufferSize);

			System.arraycopy(buffer, offset, this.buffer, 4, count);

			offset = this.encoder.encodeInPlace(this.buffer, 4, count);

		}

		this.output.write(this.buffer, 0, 1 +offset);

	}



	/**
	 * For example, length 504 gives 504/252 + 504 + 5 = 511.
	 */
	public static int maxEncodedSize(int length) {

		int in = 0, remain = length, write = remain / 252 + remain + 5;

		return write - in;

	}

}
