package sampling;

import elvario.ElvaRio;

import java.util.Random;

public class CombinationSampler implements Sampler {

	private final int n;
	private final long permutations;
	
	private final int[] values;
	private final int[] chosen;
	
	private final int unshuffledLimit; // stop shuffling when this limit is reached
	/**
	 * ElvaRio radices n, n-1, ..., n-k+1 match the moduli passed to it by choose.
	 */
	private final ElvaRio generator;
	
	@Override
	public Object sample(Random rnd) {
		return choose(rnd);
	}
	
	public CombinationSampler(int domainSize, int sampleSize) {
		if (domainSize <= 0 || sampleSize < 0 || sampleSize > domainSize)
			throw new IllegalArgumentException();
		n = domainSize;
		
		// calculate n!/(n-k)!
		long perm = 1;
		for (int i = 0; i < sampleSize; i++)
			perm *= (n-i);
		permutations = perm;
		
		// create a list of all values to choose or not
		values = new int[domainSize];
		chosen = new int[sampleSize];
		for (int i = 0; i < domainSize; i++)
			values[i] = i;
		
		// compute the valid slice of our list of values
		unshuffledLimit = domainSize-sampleSize;
		
		// build a suitable generator
		int[] elvaRioBase = new int[sampleSize];
		int digits = 0;
		int topBase = domainSize;
		// With n = 5 and k = 2, the base is {5, 4}.
		while (topBase > unshuffledLimit) {
			elvaRioBase[digits] = topBase;
			topBase -= 1;
			digits += 1;
		}
		generator = new ElvaRio(elvaRioBase);
	}
	
	
	public int[] choose(Random rnd) {
		generator.reset(rnd);
		// This is a partial shuffle. pos lies in [0, top), and the last live value replaces the
		// taken one.
		for (int top = n; top > unshuffledLimit; top--) {
			int pos = generator.nextIndex(top);
			// chosen fills from its last slot backwards.
			chosen[top-1-unshuffledLimit] = values[pos];
			values[pos] = values[top-1];
		}
		
		// clean up the values array by clearing any modifications we've made
		for (int i : chosen)
			values[i] = i;
		
		// The same array is returned on every call, so callers must copy it before calling again.
		return chosen;
	}
	
}
