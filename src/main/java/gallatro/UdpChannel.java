package gallatro;

import app.link.TimerWheel;
import datagram.DatagramEndpoint;
import util.AuthResult;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import udp.UdpSegment;

class UdpChannel extends DatagramEndpoint implements ForwardChannel {

	protected final byte[] buffer;
	protected final ByteBuffer receiveBuffer;
	private final Queue sendQueue;
	private volatile boolean writePending;
	public final TimerWheel stats;

	public UdpChannel(TimerWheel stats) {
		this.sendQueue = new LinkedBlockingQueue();
		this.writePending = false;
		this.buffer = new byte[65535];
		this.receiveBuffer = ByteBuffer.wrap(this.buffer);
		this.stats = stats;
	}

	public UdpChannel(TimerWheel stats, int port) {
		super(port);
		this.sendQueue = new LinkedBlockingQueue();
		this.writePending = false;
		this.buffer = new byte[65535];
		this.receiveBuffer = ByteBuffer.wrap(this.buffer);
		this.stats = stats;
	}

	public UdpChannel next;
	public UdpConnection connections;

	@Override
	protected void onConnected(SocketAddress local, SocketAddress remote) {
		this.setReadInterest(true);
		this.setWriteInterest(this.writePending);
	}

	@Override
	protected void onUnregistered() {
	}

	@Override
	protected void onReadable(DatagramChannel channel) throws IOException {
		UdpConnection con = null;
		((Buffer) this.receiveBuffer).clear();
		InetSocketAddress source = (InetSocketAddress) channel
				.receive(this.receiveBuffer);
		if (source == null) {
			return;
		}
		int len = this.receiveBuffer.position();
		final byte[] intbuf = source.getAddress().getAddress();
		final int sourceAddr = ((intbuf[0] & 255) << 24)
				+ ((intbuf[1] & 255) << 16) + ((intbuf[2] & 255) << 8)
				+ (intbuf[3] & 255);
		final long sourceKey = (sourceAddr & 0x00000000ffffffffL)
				+ ((long) source.getPort() << 32);

		this.stats.shortTimeouts.add(len);
		for (con = this.connections; con != null; con = con.next) {
			if (con.remoteKey != sourceKey) {
				continue;
			}
			con.deliver(this.buffer, 0, len);
			break;
		}
	}

	@Override
	protected boolean handleError(Exception e) {
		return false;
	}

	@Override
	protected void onWritable(DatagramChannel channel) {
		this.writePending = false;
		AuthResult pkt = (AuthResult) this.sendQueue.peek();
		if (pkt == null) {
			this.setWriteInterest(this.writePending);
			return;
		}
		final int len = ((ByteBuffer) pkt.second()).remaining();
		int written = 0;
		try {
			written = channel.send((ByteBuffer) pkt.second(),
					(SocketAddress) pkt.first());
			if (written == 0) {
				System.err.println("Packet to " + pkt.first()
						+ " dropped due to buffer overflow");
				this.writePending = true;
			} else if (written != len) {
				System.err.println("sent!=len??? WTF! " + written + "!=" + len);
				this.writePending = true;
			} else {
				this.stats.extraTimeouts.add(len);
				this.sendQueue.poll();
				if (!this.sendQueue.isEmpty()) {
					this.writePending = true;
				}
			}
		} catch (Throwable t) {
			this.sendQueue.poll();
			if (!this.sendQueue.isEmpty()) {
				this.writePending = true;
			}
		}
		this.setWriteInterest(this.writePending);
	}

	@Override
	protected void onError(IOException e) {
	}

	@Override
	protected void onUnresolvedAddress() {
	}

	@Override
	public boolean send(SocketAddress address, UdpSegment packet) {
		final byte[] data = new byte[packet.length];
		System.arraycopy(packet.data, packet.offset, data, 0, packet.length);
		this.sendQueue.offer(new AuthResult(address, ByteBuffer.wrap(data)));
		this.writePending = true;
		this.setWriteInterest(this.writePending);
		return true;
	}

	@Override
	public TimerWheel getStats() {
		return this.stats;
	}
}
