package gallatro;

import app.link.ConnectionState;
import app.link.Protocol;
import app.link.Timeout;
import app.window.ChunkInfo;
import frame.ip.Frame;
import frame.ip.FrameType;
import frame.session.SessionFrame;
import frame.session.SessionType;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import net.prinemex.Address;
import net.pelvito.TimedTask;
import net.fentarel.Releasable;
import udp.UdpSegment;

class UdpConnection extends TimedTask implements Frame, SessionFrame,
		ChunkInfo {

	private final udp.PacketSender queue;
	public final SocketAddress remoteAddress;
	public final long remoteKey;
	public final long localKey;
	public Releasable expiry;
	public final int timeoutMillis;
	private final Timeout session;
	public boolean expired;
	private final UdpSegment packet;
	private final ForwardChannel channel;
	public UdpConnection next;

	@Override
	public Object getValue() {
		return getDestAddress();
	}

	@Override
	public Object getOwner() {
		return getSourceAddress();
	}

	public UdpConnection(ForwardChannel channel, udp.PacketSender queue,
			Address sourceAddress, int sourcePort, long sourceKey,
			Address destAddress, int destPort, long destKey,
			Object packetInfo, int timeoutSeconds, boolean active) {
		this.channel = channel;
		this.queue = queue;
		this.remoteAddress = new InetSocketAddress(
				destAddress.toInetAddress(), destPort);
		this.remoteKey = destKey;
		this.localKey = sourceKey;
		this.timeoutMillis = timeoutSeconds * 1000;
		this.session = new UdpSession(this, Protocol.UDP, active,
				active ? destAddress : sourceAddress, active ? destPort
						: sourcePort,
				active ? sourceAddress : destAddress, active ? sourcePort
						: destPort);
		this.expired = false;
		this.packet = new UdpSegment();
		this.packet.checksumValid = true;
		this.packet.sourceAddress = destAddress;
		this.packet.sourcePort = destPort;
		this.packet.destAddress = sourceAddress;
		this.packet.destPort = sourcePort;
		this.packet.userData = packetInfo;
		this.next = null;
		this.session.state = ConnectionState.ESTABLISHED;
		this.channel.getStats().push(this.session);
	}

	public boolean forwardPacket(SocketAddress address, UdpSegment packet) {
		if (!this.reschedule(this.timeoutMillis)) {
			this.expired = true;
			return false;
		}
		if (this.channel.send(address, packet)) {
			this.session.readBucket.add(packet.length);
		}
		return true;
	}

	public void deliver(byte[] udpdata, int offset, int length) {
		if (!this.reschedule(this.timeoutMillis)) {
			return;
		}
		this.packet.data = udpdata;
		this.packet.offset = offset;
		this.packet.length = length;
		this.session.writeBucket.add(length);
		this.queue.enqueue(this.packet);
	}

	@Override
	protected void execute() {
		System.out.println("Expiring UDP connection to " + this.remoteAddress);
		this.expired = true;
		this.session.state = ConnectionState.CLOSED;
		this.session.arm(System.nanoTime());
		final UdpChannel owner = (UdpChannel) this.channel;
		if (owner.connections == this) {
			owner.connections = this.next;
		}
		for (UdpConnection con = owner.connections; con != null; con = con.next) {
			if (con.next == this) {
				con.next = this.next;
			}
		}
		this.expiry.release();
		this.queue.recycle();
	}

	@Override
	protected boolean handleError(Exception exception) {
		return false;
	}

	@Override
	public boolean available() {
		if (this.expired) {
			if (this.queue.available()) {
				return true;
			}
			this.queue.recycle();
		}
		return this.queue.available();
	}

	@Override
	public int read(byte[] buf, int start, int maxlen) {
		return this.queue.read(buf, start, maxlen);
	}

	@Override
	public FrameType getType3() {
		return FrameType.IPv4;
	}

	@Override
	public int getCode() {
		return 0x21;
	}

	@Override
	public SessionType getType2() {
		return SessionType.IPv4;
	}

	@Override
	public byte getType() {
		return this.queue.getType();
	}

	@Override
	public int getStart() {
		return this.queue.getStart();
	}

	@Override
	public int getEnd() {
		return this.queue.getEnd();
	}

	@Override
	public boolean isValid() {
		return this.queue.isValid();
	}

	public Address getSourceAddress() {
		return (Address) this.queue.sourceAddress();
	}

	public Address getDestAddress() {
		return (Address) this.queue.destAddress();
	}

	@Override
	public Object getKey() {
		return this.queue.getKey();
	}
}
