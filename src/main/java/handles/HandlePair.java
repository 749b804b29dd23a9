/*
 * Pair of SocksFactory handles; RoutingHandler opens outbound streams with first and fails
 * requests when it is null.
 */
package handles;

import socks.SocksFactory;

public class HandlePair {

	public final SocksFactory first;
	public final SocksFactory second;

	public HandlePair(SocksFactory first, SocksFactory second) {
		this.first = first;
		this.second = second;
	}
}
