package udp;

/**
 * Notified when a queued message is dropped or expires before it is sent.
 */
public interface SegmentListener {

	/**
	 * A message was dropped or expired.
	 *
	 * @param segment the affected segment
	 * @param expired <code>true</code> if the segment expired while queued, or <code>false</code> if
	 *                it was dropped because the budget or the queue was full
	 */
	void onSegment(UdpSegment segment, boolean expired);
}
