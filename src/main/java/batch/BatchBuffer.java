package batch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An unbounded buffer of objects and besides that a processing target
 * that can be claimed by a single processing thread at a time.
 */
public class BatchBuffer {

	/**
	 * Only addAndClaim, drain and the constructor touch these fields, and both public methods are
	 * synchronized, so each field change happens under the instance lock.
	 */
	private List items;
	private boolean claimed;
	private int generation;
	
	public BatchBuffer() {
		items = new ArrayList();
		claimed = false;
		generation = 0;
	}
	
	/**
	 * Synchronized version for adding and claiming in a single step. If the
	 * given item is not null, it is added to this buffer. If this buffer has
	 * already been claimed previously; i.e. addAndClaim() has returned true
	 * since the last drain(), this method returns false; otherwise, the claim
	 * succeeds and this buffer is then regarded to be claimed already. Note
	 * that it is not necessary to pass a non-null item to obtain a claim.
	 * @param item the item to add to this buffer or null.
	 * @return true if a claim was acquired.
	 */
	public synchronized boolean addAndClaim(Object item) {
		boolean ok = true;
		if (item != null)
			items.add(item);
		if (claimed)
			ok = false;
		else
			claimed = true;
		return ok;
	}
	
	/**
	 * Synchronized version to drain all stored data items from this buffer.
	 * Gives up any claim to process items, which other threads wishing
	 * to process data items can then try to acquire by calling the addAndClaim
	 * method.
	 * @return a collection with all data items added previously to this buffer.
	 * @see #addAndClaim(Object)
	 */
	public synchronized Collection drain() {
		Collection oldItems = items;
		generation += 1;
		// The caller owns the returned list; items added later go only into this fresh list.
		items = new ArrayList();
		// Clearing the claim here lets the next addAndClaim win it.
		claimed = false;
		return oldItems;
	}
	
}
