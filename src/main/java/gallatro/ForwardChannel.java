package gallatro;

import java.net.SocketAddress;
import app.link.TimerWheel;
import udp.UdpSegment;

interface ForwardChannel {

	public abstract boolean send(SocketAddress remoteAddress, UdpSegment packet);

	public abstract TimerWheel getStats();
}
