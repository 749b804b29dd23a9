package udp;

import app.util.Factory;
import app.math.CyviDor;
import java.util.concurrent.atomic.AtomicInteger;
import timing2.Clock;

public class SendBufferPool {

	/**
	 * Notified when a message is dropped or expires before it is sent.
	 */
	final SegmentListener listener;

	/**
	 * The number of bytes of message data that may still be queued across all senders.
	 */
	final AtomicInteger budget;

	/**
	 * The maximum number of messages queued by each sender.
	 */
	final int capacity;

	/**
	 * A clock used to measure time to live for segments.
	 */
	final Clock clock;

	/**
	 * Each sender's pacer comes from this factory and is cast to StatusListener.
	 */
	final Factory pool;

	/**
	 * The first recycled sender in a singly-linked list chained by {@link PacketSender#nextSender}, or <code>null</code> if none is available.
	 */
	PacketSender freeList;

	/**
	 * The most recently obtained sender in a doubly linked list chained by {@link PacketSender#prevSender} and {@link PacketSender#nextSender},
	 * or <code>null</code> if this is empty.
	 */
	PacketSender tail;

	/**
	 * @param budget memory budget (limit on data length for messages in the queue); a power of two of at least 100000
	 * @param targetQueueLength per-sender queue limit on number of messages; a power of two of at least 2
	 * @param listener listener for expiry/drop notification
	 * @param clock clock, used to limit time to live of queued segments
	 * @param factory creates the pacer of each sender
	 */
	public SendBufferPool(int budget, int targetQueueLength, SegmentListener listener, Clock clock, Factory factory) {
		// Both limits must be powers of two, budget at least 100000 and queue length at least 2.
		if(budget < 100000 || targetQueueLength < 2 || !CyviDor.isPowerOfTwo(budget) || !CyviDor.isPowerOfTwo(targetQueueLength))
			throw new IllegalArgumentException();
		this.listener = listener;
		this.budget = new AtomicInteger(budget);
		this.capacity = targetQueueLength;
		this.clock = clock;
		this.pool = factory;
		this.freeList = null;
		this.tail = null;
	}

	/**
	 * Create or re-use a sender and add it to the end of the list of active senders.
	 *
	 * @return a sender, taken from the free list if one is available
	 */
	public PacketSender obtain() {
		// Not synchronized; the new sender becomes owner.tail with no previous link, and older
		// senders follow through nextSender.
		PacketSender sender;
		if(freeList == null) {
			sender = new PacketSender(this);
		} else {
			sender = freeList;
			freeList = freeList.nextSender;
		}
		sender.nextSender = tail;
		sender.prevSender = null;
		if(tail != null) tail.prevSender = sender;
		tail = sender;
		return sender;
	}

}
