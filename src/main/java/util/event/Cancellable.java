package util.event;

/**
 * A cancellable entity that start its life in good shape
 */
public interface Cancellable {

	/**
	 * Report cancelled state
	 * @return true if this object has been cancelled
	 */
	boolean isCancelled();

	/**
	 * Mark object as cancelled
	 */
	void cancel();

}
