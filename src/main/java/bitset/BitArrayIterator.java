/*
 * Walks a BitArray's bits from index 0 up to numBits, returning each bit as Integer 0 or 1.
 */
package bitset;

import java.util.Iterator;

class BitArrayIterator implements Iterator {
	final BitArray owner;
	int index;
	int currentWord;

	@Override
	public Object next() {
		return nextBit();
	}

	BitArrayIterator(BitArray owner) {
		this.owner = owner;
		this.index = 0;
		this.currentWord = 0;
	}

	public boolean hasNext() {
		return index < owner.numBits;
	}

	public Integer nextBit() {
		// Loads the next word whenever index reaches a multiple of 32.
		if ((index & 31) == 0) {
			currentWord = owner.words[index >> 5];
		}
		return ((currentWord >> (index++ & 31)) & 1);
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
