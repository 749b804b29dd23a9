package util.trackedmap;

import app.holder.ValueSource;
import app.util.UtilException;
import lifecycle.Persistable;
import lifecycle.Publisher;
import util.event.Cancellable;
import util.hook.HookedMap;

import java.util.Map;

/**
 *	A cancellable map that notifies a modification tracker before each change
 */
public abstract class CancellableMap extends HookedMap
implements Cancellable, Persistable, ValueSource {

	/**
	 * The modification tracker
	 */
	private transient Publisher tracker = null;

	/**
	 * The cancellation flag
	 */
	private transient boolean cancelled = false;

	public CancellableMap() {
		super();
	}

	/**
	 * @param map
	 */
	public CancellableMap(Map map) {
		super(map);
	}

	/**
	 * @return true if this object is no longer good
	 */
	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Mark this object as cancelled
	 */
	@Override
	public void cancel() {
		// Only sets the flag; the map keeps accepting changes.
		cancelled = true;
	}

	/**
	 * Replace one object by another
	 * @param oldv the expected current value
	 * @param v2 the new value
	 * @param key the key
	 * @throws UtilException if the current value is not oldv
	 */
	@Override
	public void replaceValue(Object oldv, Object v2, Object key)
	{
		// Compares by identity, so an equal but distinct object throws; the check and the put are
		// not atomic.
		if(get(key)!=oldv)
			throw new UtilException();

		put(key,v2);
	}

	/**
	 * Notify the modification tracker
	 */
	@Override
	protected void beforeChange() {
		// With no tracker set, changes go unnoticed.
		if (this.tracker != null) {
			this.tracker.notifyListeners();
		}
	}

	/**
	 * Nothing to do after a change
	 */
	@Override
	protected void afterChange() {

	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Cancelled maps are prefixed with a marker.
		return ((this.isCancelled()? "[ò] ":"") +
				super.toString());
	}
}
