package gallatro;

import app.link.TimerWheel;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.channels.DatagramChannel;
import net.prinemex.Address;

class ServerUdpChannel extends UdpChannel {

	private final UdpForwarder forwarder;
	private final Address sourceAddress;
	private final int sourcePort;
	private final long sourceKey;
	private final Object tag;
	private final int timeoutSeconds;

	public ServerUdpChannel(UdpForwarder forwarder, TimerWheel stats,
			Address sourceAddress, int sourcePort, int port, Object tag,
			int timeoutSeconds) {
		super(stats, port);
		this.forwarder = forwarder;
		this.sourceAddress = sourceAddress;
		this.sourcePort = sourcePort;
		this.sourceKey = (sourceAddress.value & 0x00000000ffffffffL)
				+ ((long) sourcePort << 32);
		this.tag = tag;
		this.timeoutSeconds = timeoutSeconds;
	}

	@Override
	protected void onReadable(final DatagramChannel channel) throws IOException {
		UdpConnection con = null;
		((Buffer) this.receiveBuffer).clear();
		final InetSocketAddress source = (InetSocketAddress) channel
				.receive(this.receiveBuffer);
		// receive returns null when no datagram is waiting on a non-blocking channel.
		if (source == null) {
			return;
		}
		final int len = this.receiveBuffer.position();
		final byte[] intbuf = source.getAddress().getAddress();
		// Only 4-octet IPv4 sources can be packed into a key; other datagrams are dropped.
		if (intbuf.length != 4) {
			System.err.println("IPv6 UDP forwards not yet supported...");
			return;
		}
		final int sourceAddr = ((intbuf[0] & 255) << 24)
				+ ((intbuf[1] & 255) << 16) + ((intbuf[2] & 255) << 8)
				+ (intbuf[3] & 255);
		// These locals shadow the fields: they describe the remote sender, while the fields name
		// the forward target.
		final int sourcePort = source.getPort();
		final long sourceKey = (sourceAddr & 0x00000000ffffffffL)
				+ ((long) sourcePort << 32);
		this.stats.shortTimeouts.add(len);
		// A datagram from a known sender goes to that sender's existing connection.
		for (con = this.connections; con != null; con = con.next) {
			if (con.remoteKey != sourceKey) {
				continue;
			}
			con.deliver(this.buffer, 0, len);
			return;
		}
		System.out
				.println("Creating new connection for incoming UDP packet");
		// A new connection is created active, with the fields as its source and the sender as its
		// destination.
		con = this.forwarder.createConnection(this, this.sourceAddress,
				this.sourcePort, this.sourceKey, new Address(sourceAddr),
				sourcePort, sourceKey, this.tag, this.timeoutSeconds);
		con.deliver(this.buffer, 0, len);
	}

}
