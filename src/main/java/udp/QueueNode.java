package udp;

/**
 * A node with links and flags for membership in a queue.
 * <p>
 * Not synchronized.
 */
class QueueNode {

	/**
	 * The previous node, or <code>null</code>
	 */
	QueueNode prev;

	/**
	 * The next node, or <code>null</code>
	 */
	QueueNode next;

	/**
	 * Membership flags; a new node starts detached with both false.
	 */
	boolean inQueue;
	boolean inUse;

	/*
	 * Creates a new instance with null next and previous fields
	 */
	public QueueNode() {
		prev = null;
		next = null;
		inQueue = false;
		inUse = false;
	}
}
