/*
 * Reads marker-delimited COBS frames from an input stream into one reusable buffer and returns
 * each as a slice over that buffer. nextFrame scans short reads for the marker, reads the three
 * header bytes, gets the encoded length from beginDecode, reads that many bytes, then decodes in
 * place with nextDecoded. A header holding a marker, a frame too big for the buffer, or a
 * malformed or oversized payload restarts the search, and end of stream returns null. The slice's
 * contents are overwritten by the next call.
 */
package app.frame;

import app.cobs.CobsCodec;
import welvaria.CachedByteSlice;
import java.io.IOException;
import java.io.InputStream;

public class FrameDecoder implements FrameSource {

	private final boolean ignoreErrors;
	private final boolean resync;
	private final boolean flushOnClose;

	private final InputStream input;
	private final CobsCodec decoder;
	private final byte marker;

	private final byte[] buffer;
	private final CachedByteSlice frame;
	private final int maxFrameSize;

	public FrameDecoder(InputStream input, byte marker, int maxFrameSize) {

		this.ignoreErrors = false;

		this.resync = true;

		this.flushOnClose = false;

		if (input == null) {
			throw new NullPointerException();
		}

		if (maxFrameSize < 1 || maxFrameSize > 65645) {
			throw new IllegalArgumentException();
		}

		this.input = input;
		this.decoder = new CobsCodec(marker);
		this.marker = marker;

		// Example: maxFrameSize 1000 gives 1000 / 252 + 1000 + 8 = 1011 bytes.
		this.buffer = new byte[maxFrameSize / 252 + maxFrameSize + 8];
		this.frame = new CachedByteSlice(this.buffer, 0, 0);
		this.maxFrameSize = maxFrameSize;

	}

	@Override
	public CachedByteSlice nextFrame() throws IOException {

		int bytesRead = 0, bytesOffs = -1, bytesHave;
		int bytesReqd, bytesTemp;

		while (true) {

			if (bytesOffs < 0) {

				// search the next marker within a short read
				bytesRead = this.input.read(this.buffer, 0, 4);

				// End of stream ends decoding with null; bytes before the first marker are
				// dropped.
				if (bytesRead <= 0) {
					return null;
				}

				bytesTemp = 0;

				while (bytesTemp < bytesRead) {

					if (this.buffer[bytesTemp] == this.marker) {
						// The header starts just after the marker.
						bytesOffs = bytesTemp + 1;
						break;
					}

					bytesTemp += 1;

				}

				// No marker among these bytes, so they are discarded and another short read
				// follows.
				if (bytesOffs < 0) {
					continue;
				}

			}

			// read the three header bytes
			while (bytesRead - bytesOffs < 3) {

				// Reads only up to the header's end so that no frame bytes are consumed before the
				// length is known.
				bytesHave = this.input.read(this.buffer, bytesRead, bytesOffs + 3 - bytesRead);

				if (bytesHave > 0) {
					bytesRead += bytesHave;
				} else {
					return null;
				}

			}

			bytesReqd = this.decoder.beginDecode(this.buffer, bytesOffs);

			if (bytesReqd < 0) {

				// a marker inside the header starts the next frame
				if (bytesReqd > -3) {

					// -1 means only the first header byte is a marker, so the new header starts
					// one byte later and its two bytes read so far are moved to the front; for -2
					// one byte is kept. The latest marker wins, since it starts the newest frame.
					if (bytesReqd > -2) {

						this.buffer[0] = this.buffer[bytesOffs +1];
						this.buffer[1] = this.buffer[bytesOffs +2];
						bytesRead = 2;

					} else {

						this.buffer[0] = this.buffer[bytesOffs +2];
						bytesRead = 1;

					}

				} else {

					// The marker was the last header byte, so nothing read belongs to the new
					// header.
					bytesRead = 0;

				}

				bytesOffs = 0;
				continue;

			}

			// Index just past the encoded frame, because beginDecode counts from the header start.
			bytesTemp = bytesReqd + bytesOffs;

			if (bytesTemp > this.buffer.length) {

				// frame does not fit, fill the buffer and resynchronize
				while (bytesRead < this.buffer.length) {

					bytesHave = this.input.read(this.buffer, bytesRead, this.buffer.length - bytesRead);

					if (bytesHave > 0) {
						bytesRead += bytesHave;
					} else {
						return null;
					}

				}

				// A full buffer of the oversized frame is discarded; the marker search resumes on
				// the following bytes.
				bytesOffs = -1;
				continue;

			}

			while (bytesRead < bytesTemp) {

				bytesHave = this.input.read(this.buffer, bytesRead, bytesTemp - bytesRead);

				if (bytesHave > 0) {
					bytesRead += bytesHave;
				} else {
					return null;
				}

			}

			bytesReqd = this.decoder.nextDecoded();

			if (bytesReqd >= 0 && bytesReqd <= this.maxFrameSize) {

				// The decoded payload starts right after the three header bytes.
				frame.offset = bytesOffs + 3;
				frame.length = bytesReqd;

				return frame;

			}

			// malformed or oversized payload, resynchronize
			bytesOffs = -1;

		}

	}


}
