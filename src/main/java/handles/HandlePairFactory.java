/*
 * Builds the HandlePair for each Connection; create ignores its key, so every pair holds the same
 * two factories.
 */
package handles;

import socks.SocksFactory;

public class HandlePairFactory {

	private final SocksFactory first;
	private final SocksFactory second;

	public HandlePairFactory(SocksFactory f, SocksFactory s) {
		first = f;
		second = s;
	}

	public HandlePair create(String k) {
		return new HandlePair(first, second);
	}
}
