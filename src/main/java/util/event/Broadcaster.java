package util.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A broadcaster is an event source that notifies listeners
 */
public class Broadcaster {

	/**
	 * The registered listeners
	 */
	private List listeners = new ArrayList();

	/**
	 *
	 * @return true if there are some listener
	 */
	public boolean hasListeners() {
		return (!listeners.isEmpty());
	}

	/**
	 * @param context the notification
	 */
	public void dispatch(Object context) {
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			Listener l = (Listener) i.next();
			l.invoke(context);
		}
		// Listeners are cleared after every dispatch, so each is notified at most once.
		listeners.clear();
	}
}
