package udp;

/**
 * A consumer of messages.
 */
public interface SegmentConsumer {

	/**
	 * Consume a message.
	 *
	 * @param segment a message that the consumer must use
	 */
	void consume(UdpSegment segment);
}
