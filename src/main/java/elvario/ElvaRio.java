package elvario;

import java.util.Random;

public class ElvaRio {

	private final int[] radices;
	private Random random;
	private int randomUsed;
		
	private final int[] blockSizes;
	private final int[] blockLengths;
	
	private int big;
	private int remainingInBlock;
	private int blockIndex;

	/**
	 * Each radix must be at least 1, and the base must not be empty. Radices are grouped so that
	 * each group's product fits in an int. Radices 5, 4, 3 form one block, giving blockSizes {60}
	 * and blockLengths {3}.
	 */
	public ElvaRio(int... base) {
		if (base == null || base.length == 0)
			throw new IllegalArgumentException();
		radices = base;
		random = null;
		blockIndex = 0;
		
		// split the list of radices into blocks whose total radix is small enough
		int[] readySizes = new int[base.length];
		int[] readyLengths = new int[base.length];
		int totalLength = 0;
		int partialBlockSize = 1;
		int partialBlockLength = 0;
		for (int radix: base) {
			if (radix <= 0)
				throw new IllegalArgumentException();
			// Dividing before multiplying avoids overflowing the block product.
			if (partialBlockSize <= (Integer.MAX_VALUE / radix)) {
				partialBlockSize *= radix;
				partialBlockLength += 1;
				continue;
			}
			readySizes[totalLength] = partialBlockSize;
			readyLengths[totalLength] = partialBlockLength;
			totalLength += 1;
			partialBlockSize = radix;
			partialBlockLength = 1;
		}
		readySizes[totalLength] = partialBlockSize;
		readyLengths[totalLength] = partialBlockLength;
		totalLength += 1;
		
		// now, copy the respective results into fixed-size arrays
		blockSizes = new int[totalLength];
		blockLengths = new int[totalLength];
		System.arraycopy(readySizes, 0, blockSizes, 0, totalLength);
		System.arraycopy(readyLengths, 0, blockLengths, 0, totalLength);
	}

	/**
	 * reset must come first. Moduli must follow the radices in order, and a call past the last
	 * radix overruns blockIndex.
	 */
	public int nextIndex(int modulus) {
		
		// choose a new big random value if we have no modulo left in this block
		if (remainingInBlock == 0) {
			remainingInBlock = blockLengths[blockIndex];
			// One draw in [0, size) yields one uniform digit per radix in the block.
			big = random.nextInt(blockSizes[blockIndex++]);
		}
		
		// use this modulo to find the next index
		int index = big % modulus;
		// The remaining quotient serves the next radix of the same block.
		big /= modulus;
		remainingInBlock -= 1;
		return index;
	}

	public void reset(Random rnd) {
		random = rnd;
		remainingInBlock = 0;
		blockIndex = 0;
		randomUsed = 0;
	}

}
