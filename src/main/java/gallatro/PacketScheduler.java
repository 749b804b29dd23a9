package gallatro;

import udp.SegmentConsumer;
import udp.UdpSegment;

public interface PacketScheduler {
    // if successful, return the number of seconds to use for UDP timeout; if
    // rejected, return <=0
    int schedule(UdpSegment packet, SegmentConsumer onMemory);
}
