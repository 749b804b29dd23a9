/*
 * Outcome of a forward connect. Each constructor sets exactly one of source or target, leaves the
 * other null, and stores its reset argument as reusable.
 */
package portforward;

import session.SessionHandler;
import session.SessionListener;

public class ConnectResult {
	public final SessionListener source;
	public final SessionHandler target;
	public final boolean reusable;

	public ConnectResult(SessionListener source, boolean reset) {
		if(source == null) throw new NullPointerException();
		this.source = source;
		this.target = null;
		this.reusable = reset;
	}

	public ConnectResult(SessionHandler target, boolean reset) {
		if(target == null) throw new NullPointerException();
		this.source = null;
		this.target = target;
		this.reusable = reset;
	}
}
