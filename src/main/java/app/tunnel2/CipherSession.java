package app.tunnel2;

import addr.Prober;
import app.auth.AuthResolver;
import app.config.Config;
import app.event.SessionFactory;
import app.event.Transferor;
import app.link.ConnectionBase;
import app.link.Link;
import app.listener.NoOpStatusListener;
import frame.ip.Frame;
import frame.ip.FrameEncoder;
import frame.packet.CombinedFrame;
import gallatro.ExpiryFactory;
import gallatro.PacketScheduler;
import gallatro.UdpForwarder;
import hdlc.HdlcCodec;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import net.fentarel.FairScheduler;
import net.fentarel.Releasable;
import net.ip.IpPacketHandler;
import net.pelvito.Dispatcher;
import net.prinemex.Address;
import net.prinemex.AddressFormatter;
import portforward.ConnectResult;
import portforward.ForwardConnection;
import portforward.ForwardFactory;
import portforward.ForwardSession;
import session.CloseReason;
import session.SessionHandler;
import session.SessionListener;
import timing2.Clock;

/**
 * A PPP session (RFC 1661) over a byte stream: HDLC-like framing, LCP, PAP with the
 * session's profile as password, IPCP, then IPv4 through the same user-space stack
 * and flows as the IP tunnel.
 */
public abstract class CipherSession extends ConnectionBase implements SessionHandler, output.ByteSink, ExpiryFactory, Transferor {
	private final Dispatcher dispatcher;
	private final Link link;
	private final ForwardFactory filter;
	private final int localAddress;
	private final HdlcCodec hdlc;
	protected final PppLink pppLink;
	private final LcpHandler lcp;
	private final PapHandler pap;
	private final IpcpHandler ipcp;
	private final CombinedFrame tcpFlow;
	private final UdpForwarder udpFlow;
	private final IpPacketHandler ipHandler;
	private final FairScheduler output;
	private final FrameEncoder encoder;
	/** Room before each outgoing frame for a framing's header. */
	protected static final int FRAME_OFFSET = 8;
	/**
	 * frame holds one PPP frame after FRAME_OFFSET. wire is twice that plus 16, because HDLC
	 * escaping can double every byte and the frame needs room for its flags and FCS.
	 */
	private final byte[] frame = new byte[4096], wire = new byte[2 * 4096 + 16];
	private final ByteBuffer readBuffer = ByteBuffer.allocate(4096);
	private ByteBuffer pending;
	private SessionListener listener;
	/**
	 * Until onAuthenticated sets this, IPCP and IPv4 frames are dropped.
	 */
	private volatile boolean authenticated;
	/** Set once the session is to end: it closes when what it has queued is written. */
	private boolean closing;

	protected CipherSession(Dispatcher dispatcher, String profile, int peerAddress, int localAddress, Integer dns, Integer dns2,
			Clock clock, Prober prober, ForwardFactory filter, PacketScheduler scheduler, Link link, int rate, String address,
			Config config, AuthResolver authResolver) {
		super(clock, rate, address, config);
		this.dispatcher = dispatcher;
		this.link = link;
		this.filter = filter;
		this.localAddress = localAddress;
		// Paired with removeMember in onClosed.
		link.addMember(timers);
		this.hdlc = new HdlcCodec(this);
		this.pppLink = new PppLink(hdlc);
		this.lcp = new LcpHandler(pppLink, this);
		this.pap = new PapHandler(pppLink, this, profile);
		this.ipcp = new IpcpHandler(pppLink, peerAddress, localAddress, dns, dns2);
		this.tcpFlow = new CombinedFrame(clock, this, 1478);
		this.udpFlow = new UdpForwarder(this, dispatcher, timers, scheduler, clock, new app.util.Factory() {
			@Override
			public Object create() {
				return NoOpStatusListener.INSTANCE;
			}
		});
		this.ipHandler = new IpPacketHandler(prober, dispatcher, localAddress);
		this.encoder = new FrameEncoder(pppLink);
		this.output = new FairScheduler(encoder);
		// The control protocols share the output with the flows at equal priority 12.
		for (Frame source : new Frame[] { lcp, pap, ipcp, tcpFlow, udpFlow, ipHandler })
			output.enqueue(source, 12);
		// Submitted for the session's life; onClosed finishes it.
		dispatcher.submit(pump);
	}

	/** Has the socket write whenever a flow has something for the peer. */
	private final net.pelvito.CountedTask pump = new net.pelvito.CountedTask() {
		@Override
		protected void execute() {
			// Does nothing until a listener is attached.
			if (listener != null && (hasFramingOutput() || output.hasReadyEntry()))
				listener.setWriteEnabled(true);
		}

		@Override
		protected boolean handleError(Exception e) {
			return false;
		}
	};

	void onAuthenticated(String user) {
		// host is set before authenticated, so the IP path sees it once it opens.
		host = user;
		authenticated = true;
	}

	void close() {
		// Only marks the close. setWriteChannel closes once the queue is empty, so frames already
		// queued still go out.
		closing = true;
		if (listener != null)
			listener.setWriteEnabled(true);
	}

	/** A frame from the peer, address and control field removed. */
	@Override
	public void write(byte[] data, int off, int len) {
		// PPP protocol field compression: an odd first byte is a one-byte protocol, an even one
		// starts two. 0x21 gives 0x0021 (IPv4); 0xC0 0x21 gives 0xC021 (LCP).
		int protocol = data[off] & 0xFF, header = 1;
		if ((protocol & 1) == 0) {
			protocol = protocol << 8 | data[off + 1] & 0xFF;
			header = 2;
		}
		off += header;
		len -= header;
		// Counts incoming bytes without the protocol field.
		timers.longTimeouts.add(len);
		switch (protocol) {
		// LCP and PAP are taken before authentication; IPCP and IPv4 only after it.
		case 0xC021:
			lcp.receive(data, off, len);
			break;
		case 0xC023:
			pap.receive(data, off, len);
			break;
		case 0x8021:
			if (authenticated)
				ipcp.receive(data, off, len);
			break;
		case 0x0021:
			if (authenticated)
				receiveIpv4(data, off, len);
			break;
		// Other protocols are dropped without a reply.
		default:
			break;
		}
	}

	private void receiveIpv4(byte[] p, int off, int len) {
		if (len < 20 || (p[off] & 0xF0) != 0x40)
			return;
		int headerLength = (p[off] & 15) << 2, total = (p[off + 2] & 0xFF) << 8 | p[off + 3] & 0xFF;
		// Drops truncated packets and every fragment: MF and all offset bits must be zero.
		if (total > len || total < headerLength || ((p[off + 6] & 0x3F) | p[off + 7]) != 0)
			return; // fragments are not taken here
		Address src = new Address(p, off + 12), dst = new Address(p, off + 16);
		// total, not len, bounds the payload, so padding past it is ignored.
		int payload = off + headerLength, payloadLength = total - headerLength;
		switch (p[off + 9]) {
		case 6:
			tcpFlow.receive(src, dst, p[off + 1], p, payload, payloadLength);
			break;
		case 17:
			udpFlow.handlePacket(src, dst, p[off + 1], p, payload, payloadLength);
			break;
		case 1:
			ipHandler.handleIcmp(src, dst, p[off + 1], p, payload, payloadLength);
			break;
		default:
			break;
		}
	}

	@Override
	public void onAttached(SessionListener listener, Object attachment) {
		this.listener = listener;
		// Both directions start enabled, so control frames already queued go out at once.
		listener.setReadEnabled(true);
		listener.setWriteEnabled(true);
	}

	@Override
	public void setReadChannel(ReadableByteChannel channel) throws IOException {
		// One read of at most 4096 bytes per call; end of stream (-1) and empty reads decode
		// nothing.
		readBuffer.clear();
		if (channel.read(readBuffer) > 0)
			decode(readBuffer.array(), 0, readBuffer.position());
		// Input may have queued replies, so writing is turned back on.
		listener.setWriteEnabled(true);
	}

	/** Has the framing turn the peer's bytes into frames, handed to {@link #write(byte[], int, int)}. */
	protected void decode(byte[] data, int off, int len) {
		hdlc.decodeInput(data, off, len);
	}

	/** Frames one of our PPP frames for the wire; the frame sits at {@link #FRAME_OFFSET} of its array. */
	protected int encode(byte[] frame, int length, byte[] wire) {
		// Encodes from FRAME_OFFSET; the room before it is for a subclass framing's header.
		return hdlc.encodeFrame(frame, FRAME_OFFSET, length, wire, 0);
	}

	/** Whether the framing itself has something to send. */
	protected boolean hasFramingOutput() {
		// Nothing by default; a subclass with its own control bytes overrides this and
		// framingOutput.
		return false;
	}

	/** What the framing itself has to send, into the array; its length. */
	protected int framingOutput(byte[] wire) {
		return 0;
	}

	@Override
	public void setWriteChannel(WritableByteChannel channel) throws IOException {
		while (true) {
			// A new chunk is built only once the previous one is fully written.
			if (pending == null || !pending.hasRemaining()) {
				// Framing bytes go out before any queued frame.
				int control = framingOutput(wire);
				if (control > 0) {
					pending = ByteBuffer.wrap(wire, 0, control);
				} else if (!output.hasReadyEntry()) {
					// Nothing is left, so write interest stays off until the pump or a new flow
					// turns it on.
					listener.setWriteEnabled(false);
					if (closing) { // all that was queued is written: the close follows it
						listener.close();
						channel.write(ByteBuffer.allocate(0)); // has TLS put its close_notify on the wire
					}
					return;
				} else {
					// Frames are read after FRAME_OFFSET, at most 1500 bytes, which is PPP's
					// default MRU.
					int length = output.read(frame, FRAME_OFFSET, 1500);
					// An empty read retries; the loop ends when no entry is ready.
					if (length <= 0)
						continue;
					timers.mediumTimeouts.add(length);
					pending = ByteBuffer.wrap(wire, 0, encode(frame, length, wire));
				}
			}
			if (channel.write(pending) < 0) { // the peer is gone
				listener.setWriteEnabled(false);
				listener.close();
				return;
			}
			// On a partial write, the rest of pending goes on the next call.
			if (pending.hasRemaining())
				return;
		}
	}

	@Override
	public void onClosed(CloseReason reason, Exception error) {
		// Stops the pump task and undoes the constructor's addMember.
		pump.finish(false);
		link.removeMember(timers);
		tcpFlow.closeAll();
		// The listener is closed from here only on a read-side close.
		if (reason == CloseReason.CLOSE_READ && listener != null)
			listener.close();
	}

	@Override
	public boolean handleReadError(IOException error) {
		return false;
	}

	@Override
	public boolean handleWriteError(IOException error) {
		return false;
	}

	// the flows, as the IP tunnel's session has them

	@Override
	public void transfer(AddressFormatter src, int srcPort, AddressFormatter dst, int dstPort, Object proto, SessionFactory factory) {
		ConnectResult result = filter.connect((Address) src, srcPort, (Address) dst, dstPort, (Byte) proto);
		if (result == null) {
			factory.reset();
		} else if (result.source != null) {
			ForwardSession flow = new ForwardSession(timers, (Address) dst, dstPort, (Address) src, srcPort, proto, factory, result.reusable);
			result.source.setHandler(flow);
			if (result.source instanceof net.pelvito.SelectorTask)
				dispatcher.submit((net.pelvito.SelectorTask) result.source);
			flow.listener2 = output.enqueue(flow, 12);
		} else {
			ForwardConnection flow = new ForwardConnection(timers, (Address) dst, dstPort, (Address) src, srcPort, proto, factory, result.reusable);
			flow.setHandler(result.target);
			dispatcher.submit(flow);
			flow.listener = output.enqueue(flow, 12);
		}
		// A new flow may have output, so the writer is woken.
		if (listener != null)
			listener.setWriteEnabled(true);
	}

	@Override
	public SessionHandler openChannel(Address src, int srcPort, Address dst, int dstPort, Byte proto) {
		ForwardSession flow = new ForwardSession(timers, dst, dstPort, src, srcPort, proto, true);
		app.buffer2.TcpChannel channel = tcpFlow.connect(src, srcPort, dst, dstPort, proto, flow);
		// A refused TCP connect queues nothing and returns null.
		if (channel == null)
			return null;
		flow.attach(channel);
		flow.listener2 = output.enqueue(flow, 12);
		return flow;
	}

	@Override
	public Releasable createExpiry(Frame frame, int priority) {
		return output.enqueue(frame, priority);
	}

	@Override
	public Dispatcher getExecutor() {
		return dispatcher;
	}

	@Override
	public UdpForwarder getPipe() {
		return udpFlow;
	}
}
