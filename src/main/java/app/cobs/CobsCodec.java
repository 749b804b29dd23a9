package app.cobs;

/**
 * An implementation of the
 * <a href="https://en.wikipedia.org/wiki/Consistent_Overhead_Byte_Stuffing">Consistent Overhead Byte Stuffing (COBS)</a>
 * algorithm with in-place encoding and decoding. The marker byte can be
 * chosen freely instead of a zero octet.
 */
public class CobsCodec {

       private byte[] buffer;
       private int pos, code, codePos;
       private int blockIndex, blockOffset, codeEnd, remainder, decodedLen;
    private final byte marker;
    private final int xorMask;
    private final byte terminator;

	public CobsCodec(byte marker) {
		this.marker = marker;
        // Every emitted byte is a value XOR xorMask, so only the value 255 could equal the marker.
        // The encoder never emits 255 and the decoder rejects it. terminator is the masked value
        // 254.
        this.xorMask = (marker ^ 0xFF) & 0xFF;
        this.terminator = (byte)(xorMask ^ 0xFE);
	}

	/**
	 * Marker-aware in-place COBS encoding. A length header is written into
	 * the bytes before the offset, further code bytes are appended after
	 * the data.
	 * 
	 * @param buffer  the backing array for in-place encoding
	 * @param offset  the start of the data; at least three bytes before it
	 *                must be writable
	 * @param length  the length of the data, at most 65645
	 * @return        the length of the encoded data, counted from three
	 *                bytes before the offset
	 */
	public int encodeInPlace(byte[] buffer, int offset, int length) {

		int in, out, outStart, end, hole, code;

		// Below 3850 the packed header value stays under 123*255 (31359 at most), so a first
		// header byte below 123 marks the two-byte header. In that form the first code takes the
		// third header slot. Longer input stores its first code after the data.
		if (length < 3850) {

			if (length < 0) {
				throw new IllegalArgumentException();
			}

			hole = offset - 1;
			outStart = offset + length;

		} else if (length > 65645) {

			throw new IllegalArgumentException();

		} else {

			hole = offset + length;
			outStart = hole + 1;

		}

		in = offset;
		end = offset + length;
		out = outStart;
		code = 0;
		
		while (true) {

			// code counts the run of non-marker bytes; the marker ending it becomes the next hole.
			if (in != end && buffer[in] != this.marker) {
				code++;
				in++;
				continue;
			}

			if (code < 252) {

				buffer[hole] = (byte)(code ^ this.xorMask);

			} else if (code < 762) {

				// Codes 252..761 use hole 252 or 253 plus one appended byte. For example, 600
				// gives hole 253 and extra 93, and 255+93+252 = 600.
				buffer[hole] = (byte)(((code -251) >>> 8 | 252) ^ this.xorMask);
				buffer[out] = (byte)((code -252) % 255 ^ this.xorMask);
				out++;

			} else {

				// Codes of 762 and up use terminator plus two appended base-255 digits of
				// code-762.
				buffer[hole] = this.terminator;
				buffer[out] = (byte)((code -762) / 255 ^ this.xorMask);
				out++;
				buffer[out] = (byte)((code -762) % 255 ^ this.xorMask);
				out++;

			}

			if (in == end) {
				break;
			}

			code = 0;
			hole = in;
			in++;

		}

		// number of code bytes appended after the data
		in = out - outStart;
		code = length / 252;
		// Packs length with the appended count. For example, a single 600-byte run gives k=2 and
		// 3*(600-252)+1 = 1045, so the header is 4, 25.
		out = (code +1) * (length - 126 * code) + in;

		if (length < 3850) {

			buffer[offset -3] = (byte)(out / 255 ^ this.xorMask);
			buffer[offset -2] = (byte)(out % 255 ^ this.xorMask);

			in += 3 +length;

		} else {

			buffer[offset -3] = (byte)(123 + out / 65025 ^ this.xorMask);
			buffer[offset -2] = (byte)(out / 255 % 255 ^ this.xorMask);
			buffer[offset -1] = (byte)(out % 255 ^ this.xorMask);

			in += 4 +length;

		}

		return in;

	}

	/**
	 * Configure the decoder by reading the length header at the given offset,
	 * then use 'nextDecoded()' to decode the payload in place.
	 * 
	 * @param buffer  the backing array that will be decoded
	 * @param offset  the start, where the header resides
	 * @return        the length of the encoded data after the offset, or a
	 *                negative result if one of the three header bytes is the
	 *                marker
	 */
	public int beginDecode(byte[] buffer, int offset) {

		int val;

		// -3, -2 or -1 name the highest header position holding the marker.
		if (buffer[offset] == this.marker || buffer[offset +1] == this.marker || buffer[offset +2] == this.marker) {

			if (buffer[offset +2] == this.marker) {
				return -3;
			} else
			if (buffer[offset +1] == this.marker) {
				return -2;
			} else {
				return -1;
			}

		}

		// Decoder state lives in fields, so an instance decodes one buffer at a time.
		this.buffer = buffer;
		this.pos = offset +3; // skip the header

		val = (((int)buffer[offset] ^ this.xorMask) & 0xFF);

		if (val < 123) {

			val = val *255 + (((int)buffer[offset +1] ^ this.xorMask) & 0xFF);

			// Recovers k = length/252, then the length and the appended count (remainder). For
			// 1045: k=2, 1045-756=289, 289%3=1, 289/3+504=600, and the result is 3+600+1=604.
			this.blockIndex = (int)Math.floor(Math.sqrt(val *2 / 63 +1)) -1 >> 1;
			this.blockOffset = val -126 * this.blockIndex * (this.blockIndex +1);
			this.remainder = (this.blockOffset % (this.blockIndex +1));
			this.blockOffset = this.blockOffset / (this.blockIndex +1) +252 * this.blockIndex;

			this.codeEnd = pos + this.blockOffset;
			this.code = (((int)buffer[offset +2] ^ this.xorMask) & 0xFF);
			this.codePos = this.codeEnd;

			this.decodedLen = this.blockOffset +3 + this.remainder;

			return this.decodedLen;

		} else {

			val -= 123;
			val = val *65025 + ((((int)buffer[offset +1] ^ this.xorMask) & 0xFF) *255) + (((int)buffer[offset +2] ^ this.xorMask) & 0xFF);

			this.blockIndex = (int)Math.floor(Math.sqrt(val *2 / 63 +1)) -1 >> 1;
			this.blockOffset = val -126 * this.blockIndex * (this.blockIndex +1);
			this.remainder = (this.blockOffset % (this.blockIndex +1));
			this.blockOffset = this.blockOffset / (this.blockIndex +1) +252 * this.blockIndex;

			this.codeEnd = this.pos + this.blockOffset;
			// The first code sits at codeEnd and is read lazily; appended bytes follow it.
			this.code = -1;
			this.codePos = this.codeEnd +1;

			this.decodedLen = this.blockOffset +4 + this.remainder;

			return this.decodedLen;

		}

	}

	/**
	 * Decodes the payload of the buffer given to 'beginDecode()' in place,
	 * restoring the original marker bytes.
	 * 
	 * @return  the length of the decoded payload, or -1 if the input is
	 *          malformed
	 */
	public int nextDecoded() {

		if (this.pos < this.codeEnd) {

			if (this.code < 0) {
				this.code = (((int)this.buffer[this.codeEnd] ^ this.xorMask) & 0xFF);
			}

			while (true) {

				if (this.code > 251) {
					if (this.code > 253) {
						if (this.code == 255) {
							return -1;
						}
						// remainder counts unread appended bytes; running short means the input is
						// malformed.
						if (this.remainder < 2) {
							return -1;
						}
						this.code = (((((int)this.buffer[this.codePos++] ^ this.xorMask) & 0xFF) *255) + (((int)this.buffer[this.codePos++] ^ this.xorMask) & 0xFF)) +762;
						this.remainder -= 2;
					} else {
						if (this.remainder < 1) {
							return -1;
						}
						this.code = ((((int)this.code & 0x1) *255) + (((int)this.buffer[this.codePos++] ^ this.xorMask) & 0xFF)) +252;
						this.remainder--;
					}
				}

				this.pos += this.code;

				if (this.pos < this.codeEnd) {
					this.code = (((int)this.buffer[this.pos] ^ this.xorMask) & 0xFF);
					this.buffer[pos++] = this.marker;
				} else {
					// Valid only if the runs end exactly at codeEnd with every appended byte used.
					return (this.pos == this.codeEnd && this.remainder == 0) ? this.blockOffset : -1;
				}

			}

		}

		return (this.pos == this.codeEnd && this.remainder == 0) ? this.blockOffset : -1;

	}

	/**
	 * Same as 'encodeInPlace()', for a marker given per call instead of a
	 * codec instance.
	 * 
	 * @see    #encodeInPlace(byte[], int, int)
	 */
	public static int encodeWithMarker(byte marker, byte[] buffer, int offset, int length) {

		// Mirrors encodeInPlace with masks derived per call; keep both in step.
		int in, out, outStart, end, hole, code;

		final int xorMask = (marker ^ 0xFF) & 0xFF;
		final byte terminator = (byte)(xorMask ^ 0xFE);

		if (length < 3850) {

			if (length < 0) {
				throw new IllegalArgumentException();
			}

			hole = offset - 1;
			outStart = offset + length;

		} else if (length > 65645) {

			throw new IllegalArgumentException();

		} else {

			hole = offset + length;
			outStart = hole + 1;

		}

		in = offset;
		end = offset + length;
		out = outStart;
		code = 0;
		
		while (true) {

			if (in != end && buffer[in] != marker) {
				code++;
				in++;
				continue;
			}

			if (code < 252) {

				buffer[hole] = (byte)(code ^ xorMask);

			} else if (code < 762) {

				buffer[hole] = (byte)(((code -251) >>> 8 | 252) ^ xorMask);
				buffer[out] = (byte)((code -252) % 255 ^ xorMask);
				out++;

			} else {

				buffer[hole] = terminator;
				buffer[out] = (byte)((code -762) / 255 ^ xorMask);
				out++;
				buffer[out] = (byte)((code -762) % 255 ^ xorMask);
				out++;

			}

			if (in == end) {
				break;
			}

			code = 0;
			hole = in;
			in++;

		}

		// number of code bytes appended after the data
		in = out - outStart;
		code = length / 252;
		out = (code +1) * (length - 126 * code) + in;

		if (length < 3850) {

			buffer[offset -3] = (byte)(out / 255 ^ xorMask);
			buffer[offset -2] = (byte)(out % 255 ^ xorMask);

			in += 3 +length;

		} else {

			buffer[offset -3] = (byte)(123 + out / 65025 ^ xorMask);
			buffer[offset -2] = (byte)(out / 255 % 255 ^ xorMask);
			buffer[offset -1] = (byte)(out % 255 ^ xorMask);

			in += 4 +length;

		}

		return in;

	}

	/**
	 * @see    #encodeWithMarker(byte, byte[], int, int)
	 */
	public static int maxEncodedSize(int length) {

		// For example, 600 gives 607, while the actual encoding is 604.
		int in = 0, remain = length, write = remain / 252 + remain + 5;

		return write - in;

	}

}
