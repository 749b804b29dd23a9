package gallatro;

import app.link.TimerWheel;
import app.util.Factory;
import app.window.ChunkInfo;
import frame.ip.Frame;
import frame.ip.FrameType;
import frame.session.SessionFrame;
import frame.session.SessionType;
import net.prinemex.Address;
import net.pelvito.Dispatcher;
import timing2.Clock;
import udp.PacketSender;
import udp.SegmentConsumer;
import udp.SegmentListener;
import udp.SendBufferPool;
import udp.UdpParser;
import udp.UdpSegment;

public class UdpForwarder implements PacketHandler, Frame, SessionFrame,
		ChunkInfo, SegmentListener, SegmentConsumer {

	private UdpChannel firstChannel;

	private final ExpiryFactory expiryFactory;
	private final Dispatcher timer;
	final TimerWheel stats;
	private final PacketScheduler scheduler;
	private final UdpParser packetParser;
	private final SendBufferPool queue;
	private final PacketSender aqmQueue;

	@Override
	public Object getKey() {
		return getTag();
	}

	@Override
	public Object getValue() {
		return getDestAddress();
	}

	@Override
	public Object getOwner() {
		return getSourceAddress();
	}

	public UdpForwarder(ExpiryFactory expiryFactory, Dispatcher timer,
			TimerWheel stats, PacketScheduler scheduler, Clock clock,
			Factory memory) {
		this.expiryFactory = expiryFactory;
		this.timer = timer;
		this.stats = stats;
		this.scheduler = scheduler;
		this.packetParser = new UdpParser();
		this.queue = new SendBufferPool(1024 * 1024, 1024, this, clock, memory);
		this.aqmQueue = queue.obtain();
	}

	@Override
	public void handlePacket(final Address sourceAddress,
			final Address destAddress, final byte type, final byte[] buf,
			final int start, final int end) {
		UdpSegment packet = this.packetParser.parse(sourceAddress, destAddress,
				type, buf, start, end);
		if (packet == null) {
			System.out.println("Received invalid UDP packet from "
					+ sourceAddress + " to " + destAddress + " -> drop");
			return;
		}
		// Same packing as ServerUdpChannel: address in the low 32 bits, port above them.
		final long sourceKey = (sourceAddress.value & 0x00000000ffffffffL)
				+ ((long) packet.sourcePort << 32);
		final long destKey = (destAddress.value & 0x00000000ffffffffL)
				+ ((long) packet.destPort << 32);
		UdpConnection connection = null;
		UdpChannel chan;
		// In each channel, only the first connection with a matching remote key is compared
		// against the local key.
		for (chan = this.firstChannel; chan != null; chan = chan.next) {
			// each channel holds at most one connection per remote endpoint
			for (connection = chan.connections; connection != null; connection = connection.next) {
				if (connection.remoteKey != destKey) {
					continue;
				}
				break;
			}
			if (connection != null && connection.localKey == sourceKey) {
				break;
			}
		}
		// chan != null is required because after a full pass, connection still holds the last
		// channel's result even though no channel matched. An expired connection makes
		// forwardPacket return false, so the packet falls through to creating a new connection.
		if (connection != null && chan != null
				&& connection.forwardPacket(connection.remoteAddress, packet)) {
			return;
		}
		// The scheduler chooses the timeout; a result of zero or less drops the packet.
		int timeoutSeconds = this.scheduler.schedule(packet, this);
		if (timeoutSeconds <= 0) {
			return;
		}
		UdpChannel channel;
		UdpChannel lastChannel;
		// Picks the first channel that has no live connection to destKey, so a channel never
		// serves one remote endpoint twice while a connection to it is live.
		for (channel = this.firstChannel, lastChannel = null; channel != null; lastChannel = channel, channel = channel.next) {
			for (connection = channel.connections; connection != null; connection = connection.next) {
				if (connection.remoteKey != destKey) {
					continue;
				}
				break;
			}
			if (connection == null) {
				break;
			}
			if (connection.expired) {
				break;
			}
		}
		// No channel had room, so a new one is appended at the tail and handed to the timer.
		if (channel == null) {
			try {
				System.out.println("Creating new channel");
				channel = new UdpChannel(this.stats);
			} catch (Throwable t2) {
				t2.printStackTrace();
				return;
			}
			this.timer.submit(channel);
			if (lastChannel == null) {
				this.firstChannel = channel;
			} else {
				lastChannel.next = channel;
			}
		}
		connection = new UdpConnection(channel, this.queue.obtain(),
				sourceAddress, packet.sourcePort, sourceKey, destAddress,
				packet.destPort, destKey, type, timeoutSeconds, false);
		// New connections go to the head of the list, so lookups find them before older expired
		// ones.
		connection.next = channel.connections;
		channel.connections = connection;
		connection.expiry = this.expiryFactory.createExpiry(connection, 12);
		// The connection expires after timeoutMillis unless it is rescheduled.
		this.timer.schedule(connection, connection.timeoutMillis);
		connection.forwardPacket(connection.remoteAddress, packet);
	}

	public void addChannel(final UdpChannel channel) {
		this.timer.submit(channel);
		// Pushed at the head of the channel list, so it is searched first.
		channel.next = this.firstChannel;
		this.firstChannel = channel;
	}

	public UdpConnection createConnection(UdpChannel channel,
			Address sourceAddress, int sourcePort, long sourceKey,
			Address destAddress, int destPort, long destKey, Object packetInfo,
			int timeoutSeconds) {
		// Same steps as the end of handlePacket, but active and without sending anything; the
		// caller delivers the first datagram.
		UdpConnection connection = new UdpConnection(channel,
				this.queue.obtain(), sourceAddress, sourcePort, sourceKey,
				destAddress, destPort, destKey, packetInfo, timeoutSeconds,
				true);
		connection.next = channel.connections;
		channel.connections = connection;
		connection.expiry = this.expiryFactory.createExpiry(connection, 12);
		this.timer.schedule(connection, connection.timeoutMillis);
		return connection;
	}

	@Override
	public void consume(UdpSegment packet) {
		this.aqmQueue.enqueue(packet);
	}

	@Override
	public boolean available() {
		return this.aqmQueue.available();
	}

	@Override
	public int read(byte[] buf, int start, int end) {
		return this.aqmQueue.read(buf, start, end);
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
		return this.aqmQueue.getType();
	}

	@Override
	public int getStart() {
		return this.aqmQueue.getStart();
	}

	@Override
	public int getEnd() {
		return this.aqmQueue.getEnd();
	}

	@Override
	public boolean isValid() {
		return this.aqmQueue.isValid();
	}

	public Address getSourceAddress() {
		return (Address) this.aqmQueue.sourceAddress();
	}

	public Address getDestAddress() {
		return (Address) this.aqmQueue.destAddress();
	}

	public Byte getTag() {
		return (Byte) this.aqmQueue.getKey();
	}

	@Override
	public void onSegment(UdpSegment packet, boolean dueToNoMemory) {
		System.err.println("Packet from " + packet.sourceAddress + ":"
				+ packet.sourcePort + " to " + packet.destAddress + ":"
				+ packet.destPort
				+ (dueToNoMemory ? " dropped due to AQM policy"
						: " dropped due to buffer overflow"));
	}

}
