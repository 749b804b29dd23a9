package sampling;

import java.util.Random;

/**
 * One random object is drawn per call, using only the caller's generator.
 */
public interface Sampler {
	
	/**
	 * Returns a random value chosen according to some desired probability distribution.
	 * @param rnd the random number generator used for any random choices.
	 * @return a new object of some fixed type that has been chosen randomly.
	 */
	public Object sample(Random rnd);
	
}
