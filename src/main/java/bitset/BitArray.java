/*
 * Holds a fixed-length bit array in int words, with bit i at position (i & 31) of words[i >> 5],
 * so words[0] holds the lowest bits and the top word may be only partly used. Values come in as
 * ints given most significant first, or as big-endian bytes. toByteArray writes the same byte
 * layout, so BitArray(numBits, a.toByteArray()) rebuilds a. After the int constructor, bits of the
 * top word above numBits may hold stray data, so hashCode and equals mask them off before
 * comparing. Iteration walks the bits from index 0 upward through BitArrayIterator.
 */
package bitset;

import java.util.Arrays;
import java.util.Iterator;

@SuppressWarnings("unchecked")
public class BitArray implements Iterable, Cloneable {
	/**
	 * Zero bits, backed by a zero-length words array.
	 */
	public final static BitArray EMPTY = new BitArray(0);

	/**
	 * Holds ceil(numBits / 32) words. Only the reference is final, so callers can change bits in
	 * place.
	 */
	public final int[] words;
	public final int numBits;

	private Iterable iterable = null;

	/**
	 * The ints are read most significant first, so the last int goes to words[0]. With numBits 40
	 * and ints {a, b, c}, words has 2 slots: words[0] = c, words[1] = b, and a is dropped. Missing
	 * ints leave zero words, and a negative numBits throws IllegalArgumentException.
	 */
	public BitArray(int numBits, int... ints) {
		if (numBits < 0) {
			throw new IllegalArgumentException();
		}
		// Rounds up to whole words: 0 bits gives 0 words, 32 gives 1 and 33 gives 2.
		this.words = new int[(numBits + 31) >> 5];
		this.numBits = numBits;
		int p = ints.length - 1;
		int q = words.length;
		// Stops when either the words or the ints run out, so surplus leading ints are ignored.
		for (int k = 0; k < q && p >= 0; ++k, --p) {
			words[k] = ints[p];
		}
	}

	/**
	 * Takes 8 bits per byte, so every bit of every byte is kept.
	 */
	public BitArray(byte[] bytes) {
		this(bytes.length << 3, bytes);
	}

	// Bytes are big-endian: the leading bytes fill the partial top word, the rest fill whole words downwards.
	public BitArray(int numBits, byte[] bytes) {
		this.numBits = numBits;
		this.words = new int[(numBits + 31) >> 5];
		int p = 0;

		// When the bits fill whole words, each word takes four bytes, top word first; numBits 0
		// reads no bytes.
		if ((numBits & 31) == 0) {
			for (int q = words.length - 1; q >= 0; --q) {
				words[q] = ((bytes[p++] & 0xFF) << 24) | ((bytes[p++] & 0xFF) << 16) | ((bytes[p++] & 0xFF) << 8) | (bytes[p++] & 0xFF);
			}

		} else {
			// s is the partial top word. For r = numBits & 31 it reads ceil(r / 8) bytes and masks
			// the first to its low r & 7 bits (all 8 when r is a multiple of 8), so the top word
			// never carries bits above numBits. Example, numBits 12: r is 12, words[0] = (bytes[0]
			// & 0x0F) << 8 | bytes[1], two bytes in total.
			int s = words.length - 1;

			switch(numBits & 31) {
				case 1:
					words[s] = bytes[p++] & 0x01;
					break;
				case 2:
					words[s] = bytes[p++] & 0x03;
					break;
				case 3:
					words[s] = bytes[p++] & 0x07;
					break;
				case 4:
					words[s] = bytes[p++] & 0x0F;
					break;
				case 5:
					words[s] = bytes[p++] & 0x1F;
					break;
				case 6:
					words[s] = bytes[p++] & 0x3F;
					break;
				case 7:
					words[s] = bytes[p++] & 0x7F;
					break;
				case 8:
					words[s] = bytes[p++] & 0xFF;
					break;
				case 9:
					words[s] = ((bytes[p++] & 0x01) << 8) | (bytes[p++] & 0xFF);
					break;
				case 10:
					words[s] = ((bytes[p++] & 0x03) << 8) | (bytes[p++] & 0xFF);
					break;
				case 11:
					words[s] = ((bytes[p++] & 0x07) << 8) | (bytes[p++] & 0xFF);
					break;
				case 12:
					words[s] = ((bytes[p++] & 0x0F) << 8) | (bytes[p++] & 0xFF);
					break;
				case 13:
					words[s] = ((bytes[p++] & 0x1F) << 8) | (bytes[p++] & 0xFF);
					break;
				case 14:
					words[s] = ((bytes[p++] & 0x3F) << 8) | (bytes[p++] & 0xFF);
					break;
				case 15:
					words[s] = ((bytes[p++] & 0x7F) << 8) | (bytes[p++] & 0xFF);
					break;
				case 16:
					words[s] = ((bytes[p++] & 0xFF) << 8) | (bytes[p++] & 0xFF);
					break;
				case 17:
					words[s] = ((bytes[p++] & 0x01) << 16) | ((bytes[p++] & 0xFF) << 8) | (bytes[p++] & 0xFF);
					break;
				case 18:
					words[s] = ((bytes[p++] & 0x03) << 16) | ((bytes[p++] & 0xFF) << 8) | (bytes[p++] & 0xFF);
					break;
				case 19:
					words[s] = ((bytes[p++] & 0x07) << 16) | ((bytes[p++] & 0xFF) << 8) | (bytes[p++] & 0xFF);
					break;
				case 20:
					words[s] = ((bytes[p++] & 0x0F) << 16) | ((bytes[p++] & 0xFF) << 8) | (bytes[p++] & 0xFF);
					break;
				case 21:
					words[s] = ((bytes[p++] & 0x1F) << 16) | ((bytes[p++] & 0xFF) << 8) | (bytes[p++] & 0xFF);
					break;
				case 22:
					words[s] = ((bytes[p++] & 0x3F) << 16) | ((bytes[p++] & 0xFF) << 8) | (bytes[p++] & 0xFF);
					break;
				case 23:
					words[s] = ((bytes[p++] & 0x7F) << 16) | ((bytes[p++] & 0xFF) << 8) | (bytes[p++] & 0xFF);
					break;
				case 24:
					words[s] = ((bytes[p++] & 0xFF) << 16) | ((bytes[p++] & 0xFF) << 8) | (bytes[p++] & 0xFF);
					break;
				case 25:
					words[s] = ((bytes[p++] & 0x01) << 24) | ((bytes[p++] & 0xFF) << 16) | ((bytes[p++] & 0xFF) << 8) | (bytes[p++] & 0xFF);
					break;
				case 26:
					words[s] = ((bytes[p++] & 0x03) << 24) | ((bytes[p++] & 0xFF) << 16) | ((bytes[p++] & 0xFF) << 8) | (bytes[p++] & 0xFF);
					break;
				case 27:
					words[s] = ((bytes[p++] & 0x07) << 24) | ((bytes[p++] & 0xFF) << 16) | ((bytes[p++] & 0xFF) << 8) | (bytes[p++] & 0xFF);
					break;
				case 28:
					words[s] = ((bytes[p++] & 0x0F) << 24) | ((bytes[p++] & 0xFF) << 16) | ((bytes[p++] & 0xFF) << 8) | (bytes[p++] & 0xFF);
					break;
				case 29:
					words[s] = ((bytes[p++] & 0x1F) << 24) | ((bytes[p++] & 0xFF) << 16) | ((bytes[p++] & 0xFF) << 8) | (bytes[p++] & 0xFF);
					break;
				case 30:
					words[s] = ((bytes[p++] & 0x3F) << 24) | ((bytes[p++] & 0xFF) << 16) | ((bytes[p++] & 0xFF) << 8) | (bytes[p++] & 0xFF);
					break;
				case 31:
					words[s] = ((bytes[p++] & 0x7F) << 24) | ((bytes[p++] & 0xFF) << 16) | ((bytes[p++] & 0xFF) << 8) | (bytes[p++] & 0xFF);
					break;
			}
			// The remaining words are full and take four bytes each. bytes must hold at least
			// ceil(numBits / 8) entries or an ArrayIndexOutOfBoundsException is thrown; any bytes
			// beyond that are ignored.
			for (int q = s - 1; q >= 0; --q) {
				words[q] = ((bytes[p++] & 0xFF) << 24) | ((bytes[p++] & 0xFF) << 16) | ((bytes[p++] & 0xFF) << 8) | (bytes[p++] & 0xFF);
			}
		}
	}

	/**
	 * Delegates to copy instead of Object.clone, so the result gets its own words array.
	 */
	@Override
	public Object clone() {
		return copy();
	}

	public BitArray copy() {
		// The new array has the same word count, so arraycopy copies every word, stray top bits
		// included.
		BitArray copy = new BitArray(this.numBits);
		System.arraycopy(this.words, 0, copy.words, 0, copy.words.length);
		return copy;
	}

	/**
	 * Each call starts a fresh pass from bit 0.
	 */
	public Iterator iterator() {
		return new BitArrayIterator(this);
	}

	public byte[] toByteArray() {
		// Allocates ceil(numBits / 8) bytes: 12 bits gives 2 bytes and 40 bits gives 5.
		byte[] bytes = new byte[(numBits + 7) >>> 3];
		int b = 0;
		if ((numBits & 31) == 0) {
			// Here numBits >>> 5 equals words.length. Each word is written top byte first.
			for (int q = (numBits >>> 5) - 1; q >= 0; --q) {
				bytes[b++] = (byte) (words[q] >>> 24);
				bytes[b++] = (byte) (words[q] >>> 16);
				bytes[b++] = (byte) (words[q] >>> 8);
				bytes[b++] = (byte) words[q];
			}
		} else {
			// Mirrors the byte constructor: the partial top word emits ceil(r / 8) bytes, with the
			// first masked to r & 7 bits, which drops stray bits above numBits. Example, numBits
			// 12: bytes[0] = (words[0] >> 8) & 0x0F and bytes[1] = the low byte of words[0]. The
			// (byte) casts keep only the low 8 bits, so cases 8, 16 and 24 need no mask.
			int s = words.length - 1;

			switch(numBits & 31) {
				case 1:
					bytes[b++] = (byte) (words[s] & 0x01);
					break;
				case 2:
					bytes[b++] = (byte) (words[s] & 0x03);
					break;
				case 3:
					bytes[b++] = (byte) (words[s] & 0x07);
					break;
				case 4:
					bytes[b++] = (byte) (words[s] & 0x0F);
					break;
				case 5:
					bytes[b++] = (byte) (words[s] & 0x1F);
					break;
				case 6:
					bytes[b++] = (byte) (words[s] & 0x3F);
					break;
				case 7:
					bytes[b++] = (byte) (words[s] & 0x7F);
					break;
				case 8:
					bytes[b++] = (byte) words[s];
					break;
				case 9:
					bytes[b++] = (byte) ((words[s] >> 8) & 0x01);
					bytes[b++] = (byte) words[s];
					break;
				case 10:
					bytes[b++] = (byte) ((words[s] >> 8) & 0x03);
					bytes[b++] = (byte) words[s];
					break;
				case 11:
					bytes[b++] = (byte) ((words[s] >> 8) & 0x07);
					bytes[b++] = (byte) words[s];
					break;
				case 12:
					bytes[b++] = (byte) ((words[s] >> 8) & 0x0F);
					bytes[b++] = (byte) words[s];
					break;
				case 13:
					bytes[b++] = (byte) ((words[s] >> 8) & 0x1F);
					bytes[b++] = (byte) words[s];
					break;
				case 14:
					bytes[b++] = (byte) ((words[s] >> 8) & 0x3F);
					bytes[b++] = (byte) words[s];
					break;
				case 15:
					bytes[b++] = (byte) ((words[s] >> 8) & 0x7F);
					bytes[b++] = (byte) words[s];
					break;
				case 16:
					bytes[b++] = (byte) (words[s] >> 8);
					bytes[b++] = (byte) words[s];
					break;
				case 17:
					bytes[b++] = (byte) ((words[s] >> 16) & 0x01);
					bytes[b++] = (byte) (words[s] >> 8);
					bytes[b++] = (byte) words[s];
					break;
				case 18:
					bytes[b++] = (byte) ((words[s] >> 16) & 0x03);
					bytes[b++] = (byte) (words[s] >> 8);
					bytes[b++] = (byte) words[s];
					break;
				case 19:
					bytes[b++] = (byte) ((words[s] >> 16) & 0x07);
					bytes[b++] = (byte) (words[s] >> 8);
					bytes[b++] = (byte) words[s];
					break;
				case 20:
					bytes[b++] = (byte) ((words[s] >> 16) & 0x0F);
					bytes[b++] = (byte) (words[s] >> 8);
					bytes[b++] = (byte) words[s];
					break;
				case 21:
					bytes[b++] = (byte) ((words[s] >> 16) & 0x1F);
					bytes[b++] = (byte) (words[s] >> 8);
					bytes[b++] = (byte) words[s];
					break;
				case 22:
					bytes[b++] = (byte) ((words[s] >> 16) & 0x3F);
					bytes[b++] = (byte) (words[s] >> 8);
					bytes[b++] = (byte) words[s];
					break;
				case 23:
					bytes[b++] = (byte) ((words[s] >> 16) & 0x7F);
					bytes[b++] = (byte) (words[s] >> 8);
					bytes[b++] = (byte) words[s];
					break;
				case 24:
					bytes[b++] = (byte) (words[s] >> 16);
					bytes[b++] = (byte) (words[s] >> 8);
					bytes[b++] = (byte) words[s];
					break;
				case 25:
					bytes[b++] = (byte) ((words[s] >> 24) & 0x01);
					bytes[b++] = (byte) (words[s] >> 16);
					bytes[b++] = (byte) (words[s] >> 8);
					bytes[b++] = (byte) words[s];
					break;
				case 26:
					bytes[b++] = (byte) ((words[s] >> 24) & 0x03);
					bytes[b++] = (byte) (words[s] >> 16);
					bytes[b++] = (byte) (words[s] >> 8);
					bytes[b++] = (byte) words[s];
					break;
				case 27:
					bytes[b++] = (byte) ((words[s] >> 24) & 0x07);
					bytes[b++] = (byte) (words[s] >> 16);
					bytes[b++] = (byte) (words[s] >> 8);
					bytes[b++] = (byte) words[s];
					break;
				case 28:
					bytes[b++] = (byte) ((words[s] >> 24) & 0x0F);
					bytes[b++] = (byte) (words[s] >> 16);
					bytes[b++] = (byte) (words[s] >> 8);
					bytes[b++] = (byte) words[s];
					break;
				case 29:
					bytes[b++] = (byte) ((words[s] >> 24) & 0x1F);
					bytes[b++] = (byte) (words[s] >> 16);
					bytes[b++] = (byte) (words[s] >> 8);
					bytes[b++] = (byte) words[s];
					break;
				case 30:
					bytes[b++] = (byte) ((words[s] >> 24) & 0x3F);
					bytes[b++] = (byte) (words[s] >> 16);
					bytes[b++] = (byte) (words[s] >> 8);
					bytes[b++] = (byte) words[s];
					break;
				case 31:
					bytes[b++] = (byte) ((words[s] >> 24) & 0x7F);
					bytes[b++] = (byte) (words[s] >> 16);
					bytes[b++] = (byte) (words[s] >> 8);
					bytes[b++] = (byte) words[s];
					break;
			}
			// The full words below the top one follow in descending order, four bytes each.
			for (int q = s - 1; q >= 0; --q) {
				bytes[b++] = (byte) (words[q] >>> 24);
				bytes[b++] = (byte) (words[q] >>> 16);
				bytes[b++] = (byte) (words[q] >>> 8);
				bytes[b++] = (byte) words[q];
			}
		}
		return bytes;
	}

	public boolean[] toBooleanArray() {
		boolean[] result = null;
		return result;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public int hashCode() {
		// Masks a clone so that this array's own words stay unchanged.
		int[] w = words.clone();
		if ((numBits & 31) != 0) {
			// Clears the unused top bits so that arrays equals treats as the same also hash the
			// same; numBits 12 gives the mask 0x00000FFF.
			w[w.length - 1] &= ~(0xFFFFFFFF << (numBits & 31));
		}
		return Arrays.hashCode(w);
	}

	@Override
	public boolean equals(Object object) {
		// Both arrays must have the same numBits. Equal numBits means equal word counts, so
		// indexing that.words stays in range.
		boolean result = false;
		if (object instanceof BitArray) {
			BitArray that = (BitArray) object;
			if ((this.numBits == that.numBits)) {
				int p = this.numBits & 31;
				// Every word is fully used, so a plain comparison of words from the top down is
				// enough.
				if (p == 0) {
					for (int i = words.length - 1; i >= 0; --i) {
						if (this.words[i] != that.words[i]) {
							return result;
						}
					}
					result = true;
				} else {
					int i = words.length - 1;
					// The full lower words are compared first; the top word is compared last,
					// under a mask.
					for (int k = i - 1; k >= 0; --k) {
						if (this.words[k] != that.words[k]) {
							return result;
						}
					}
					// only the used low bits of the top word take part
					p = ~(0xFFFFFFFF << p);
					// With numBits 40, p is 8 and the mask is 0xFF, so only the low byte of the
					// top word is compared.
					result = (this.words[i] & p) == (p & that.words[i]);
				}
			}
		}
		return result;
	}
}
