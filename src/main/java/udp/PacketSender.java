package udp;

import app.listener.StatusListener;
import app.window.ChunkInfo;
import net.prinemex.AddressFormatter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Queues messages for one sender and writes them out as UDP datagrams. Obtained from {@link SendBufferPool},
 * written out using the {@link #available()} and {@link #read(byte[], int, int)} methods, then
 * removed from the list and returned to the {@link SendBufferPool} using the {@link #recycle} method.
 * <p>
 * Not synchronized.
 */
public class PacketSender extends QueueNode implements ChunkInfo {

	/**
	 * The pool this sender belongs to.
	 */
	private final SendBufferPool owner;

	/**
	 * The next object in the pool's list or free-list.
	 */
	PacketSender nextSender;

	/**
	 * The previous object in the pool's list.
	 */
	PacketSender prevSender;

	BlockingQueue queue;
	UdpSegment current;

	/**
	 * The number of messages completely written.
	 */
	private int sentCount;

	/**
	 * The number of payload bytes of {@link #current} that have already been transferred to the destination array.
	 * A zero value means that the header for the current message has not yet been written.
	 */
	private int sentOffset;

	/**
	 * Decides on expiry of queued segments and is told when the queue starts and stops holding data.
	 */
	StatusListener pacer;

	/**
	 * Creates a new instance, obtaining its pacer from the {@code owner}'s factory.
	 *
	 * @param owner the pool this sender belongs to
	 */
	PacketSender(SendBufferPool owner) {
		this.owner = owner;
		queue = new ArrayBlockingQueue(owner.capacity);
		pacer = (StatusListener) owner.pool.create();
		sentCount = 0;
		sentOffset = 0;
	}

	/**
	 * Queues a copy of a message for sending. If the budget or the queue is full,
	 * the message is reported to the listener instead.
	 *
	 * @param segment the message to be sent.
	 */
	public void enqueue(UdpSegment segment) {
		int now = (int) owner.clock.now();
		// Budget is reserved before queuing; on underflow the reservation is undone and the
		// segment reported as dropped.
		if(owner.budget.addAndGet(-segment.length) < 0) {
			owner.budget.addAndGet(segment.length);
			owner.listener.onSegment(segment, false);
			pacer.onEnd(now);
		} else {
			// The caller's segment is copied, and the copy is stamped with the time used for
			// expiry.
			segment = segment.copy();
			segment.timestamp = now;
			if(!queue.offer(segment)) {
				// Queue full: the reserved bytes go back to the budget.
				owner.budget.addAndGet(segment.length);
				owner.listener.onSegment(segment, false);
				pacer.onEnd(now);
			}
		}
	}

	/**
	 * Release this for re-use by the owner
	 */
	public void recycle() {
		// Returns the budget of the in-progress and all queued segments before the sender is
		// reused.
		if(current != null) owner.budget.addAndGet(current.length);
		current = null;
		sentOffset = 0;
		UdpSegment queued;
		while((queued = (UdpSegment) queue.poll()) != null) {
			owner.budget.addAndGet(queued.length);
		}
		// A sender with no previous link is the list end that owner.tail points at.
		if(prevSender == null) owner.tail = nextSender;
		else prevSender.nextSender = nextSender;
		if(nextSender != null) nextSender.prevSender = prevSender;
		// Pushed onto the free list; obtain takes it from there.
		nextSender = owner.freeList;
		owner.freeList = this;
	}

	@Override
	public Object getValue() {
		return destAddress();
	}

	@Override
	public Object getOwner() {
		return sourceAddress();
	}

	/**
	 * Selects the next segment to write if none is in progress, dropping expired segments
	 * and returning their length to the budget.
	 *
	 * @return <code>true</code> if a segment is available to write
	 */
	@Override
	public boolean available() {
		// A new segment is chosen only when none is in progress.
		if(current == null && sentOffset == 0) {
			int now = (int) owner.clock.now();
			current = (UdpSegment) queue.poll();
			while(current != null) {
				// When canRetry returns true the segment is reported as expired, dropped and its
				// bytes returned; false keeps it for sending.
				if(!pacer.canRetry(current.timestamp, now, !queue.isEmpty())) break;
				owner.listener.onSegment(current, true);
				owner.budget.addAndGet(current.length);
				current = (UdpSegment) queue.poll();
			}
			if(current == null) {
				// Queue drained: the pacer is told it holds no data.
				pacer.onBegin(now);
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes the current segment into {@code dest}, starting with the 8-byte UDP header
	 * followed immediately by the payload.
	 *
	 * @return the number of bytes written
	 */
	@Override
	public int read(byte[] dest, int offset, int length) {
		int count = 0;
		if(current != null) {
			if(sentOffset == 0) {
				// need to write 8 byte header plus as much data as fits
				if(length < 8) return 0;
				if(length < current.length + 8) {
					// limit to a multiple of 8 bytes
					count = (length & 0xfff8);
				} else {
					count = current.length + 8;
				}
				// write header
				int rxLength = current.length >= 0xfff8 ? 0 : current.length + 8; // length must be 0 if there is more than 0xfff7 bytes of data
				// Sums the pseudo-header and header fields as 16-bit words; the int gathers the
				// carries that are folded below.
				int checksum = current.sourceAddress.wordSum() + current.destAddress.wordSum() + 17 + ((current.length >>> 16) & 0xffff) + (current.length & 0xffff) + rxLength + 8 + (current.sourcePort & 0xffff) + (current.destPort & 0xffff);
				// Rounds the length down to an even byte count.
				int pos = current.offset + (current.length & 0x7ffffffe); // sum whole 16-bit words
				while(pos > current.offset) {
					// Java evaluates left to right, so the first byte read (the later one) is the
					// low byte of each big-endian word.
					checksum += (current.data[--pos] & 0xff) + ((current.data[--pos] & 0xff) << 8);
				}
				if((current.length & 1) != 0) checksum += (current.data[current.offset + current.length - 1] & 0xff) << 8; // an odd trailing byte is the high-order byte of a word
				// Folded twice because the first fold can carry again.
				checksum = (checksum >> 16) + (checksum & 0xffff);
				checksum = (checksum >> 16) + (checksum & 0xffff);
				// A sum of 0xffff is sent as 0xffff, because a zero checksum means none was
				// computed.
				if(checksum != 0xffff) {
					checksum = checksum ^ 0xffff;
				}
				dest[offset] = (byte) (current.sourcePort >> 8);
				dest[offset + 1] = (byte) current.sourcePort;
				dest[offset + 2] = (byte) (current.destPort >> 8);
				dest[offset + 3] = (byte) current.destPort;
				dest[offset + 4] = (byte) (rxLength >> 8);
				dest[offset + 5] = (byte) rxLength;
				dest[offset + 6] = (byte) (checksum >> 8);
				dest[offset + 7] = (byte) checksum;
				// copy the payload that fits
				System.arraycopy(current.data, current.offset, dest, offset + 8, count - 8);
				// the 8 header bytes are included in count and must not advance the payload position
				sentOffset = -8;
			} else {
				// only payload left to send
				if(length < current.length - sentOffset) {
					// limit to a multiple of 8 bytes
					count = (length & 0xfff8);
				} else {
					count = current.length - sentOffset;
				}
				System.arraycopy(current.data, current.offset + sentOffset, dest, offset, count);
			}
			// advance read position
			sentOffset += count;

			// segment fully written: return its length to the budget
			if(current.length == sentOffset) {
				sentCount++;
				sentOffset = 0;
				owner.budget.addAndGet(current.length);
				current = null;
			}
		}
		return count;
	}

	@Override
	public byte getType() {
		// 17 is the IP protocol number of UDP.
		return 17;
	}

	@Override
	public int getStart() {
		return sentCount;
	}

	@Override
	public Object getKey() {
		return current.userData;
	}

	@Override
	public int getEnd() {
		// Bytes written so far including the 8-byte header, or 0 when no segment is in progress.
		return sentOffset == 0 ? 0 : sentOffset + 8;
	}

	@Override
	public boolean isValid() {
		return sentOffset != 0;
	}

	public AddressFormatter sourceAddress() {
		return current.sourceAddress;
	}

	public AddressFormatter destAddress() {
		return current.destAddress;
	}
}
