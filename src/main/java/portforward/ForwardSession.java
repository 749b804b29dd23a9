/*
 * A buffer-backed forwarded TCP session, shown as an IPv4 frame, session frame and chunk source,
 * whose lifecycle lives in a timeout registered with the TimerWheel. One constructor builds it
 * from a SessionFactory with a ForwardSessionTcp. The other starts with no channel and a
 * ForwardSessionTcpRelay with reset set, and needs attach to supply the channel later. State
 * changes update both status and tcp.state, and byte counts feed the timeout's buckets.
 */
package portforward;

import app.buffer2.TcpChannel;
import app.channel.BufferSession;
import app.event.SessionFactory;
import app.link.ConnectionState;
import app.link.Protocol;
import app.link.Timeout;
import app.link.TimerWheel;
import app.window.ChunkInfo;
import frame.ip.Frame;
import frame.ip.FrameType;
import frame.session.SessionFrame;
import frame.session.SessionType;
import net.prinemex.Address;
import net.fentarel.Releasable;
import session.CloseReason;

public class ForwardSession extends BufferSession implements Frame, SessionFrame, ChunkInfo {
	final Timeout tcp;
	private final boolean trackStats;
	boolean paused;
	ConnectionState status;
	private final TimerWheel manager;
	/**
	 * Must be set before closing, since onClosing releases it without a null check.
	 */
	public Releasable listener2;
	
	@Override
	public Object getValue() {
		return getRemoteAddress();
	}
	
	@Override
	public Object getOwner() {
		return getLocalAddress();
	}

	public ForwardSession(TimerWheel manager, Address localAddress, int localPort, Address remoteAddress, int remotePort, Object value, SessionFactory event, boolean trackStats) {
		super(event);
		// This path never calls attach, so the timeout's counters stay 0.
		this.tcp = new ForwardSessionTcp(this, Protocol.TCP, false, remoteAddress, remotePort, localAddress, localPort);
		this.trackStats = trackStats;
		tcp.activeCount = 0;
		tcp.sentCount = 0;
		this.paused = false;
		this.status = ConnectionState.CONNECTING;
		this.tcp.state = ConnectionState.CONNECTING;
		manager.push(tcp);
		this.manager = manager;
	}
	
	public ForwardSession(TimerWheel manager, Address localAddress, int localPort, Address remoteAddress, int remotePort, Object value, boolean trackStats) {
		// The channel is null until attach runs; until then available and read return false and 0,
		// and the other getters throw.
		super((TcpChannel)null);
		this.tcp = new ForwardSessionTcpRelay(this, Protocol.TCP, true, remoteAddress, remotePort, localAddress, localPort);
		this.trackStats = trackStats;
		tcp.activeCount = 0;
		tcp.sentCount = 0;
		this.paused = false;
		this.status = ConnectionState.CONNECTING;
		this.tcp.state = ConnectionState.CONNECTING;
		manager.push(tcp);
		this.manager = manager;
		// Repeats the earlier assignment and has no further effect.
		this.paused = false;
	}
	
	/**
	 * Sets the channel and copies its MSS and state into the timeout's counters.
	 */
	public void attach(TcpChannel buffer) {
		this.buffer = buffer;
		this.tcp.activeCount = buffer.getMss();
		this.tcp.sentCount = buffer.getState();
	}

	@Override
	protected void onAttach(Object args) {
		status = ConnectionState.ESTABLISHED;
		// A pause that came in before attachment keeps tcp.state at PAUSED.
		tcp.state = paused ? ConnectionState.PAUSED : ConnectionState.ESTABLISHED;
	}

	@Override
	protected void onRead(int count) {
		// The pairing is the reverse of ForwardConnection: reads go to writeBucket and
		// shortTimeouts, writes to readBucket and extraTimeouts.
		tcp.writeBucket.add(count);
		if(trackStats) manager.shortTimeouts.add(count);
	}

	@Override
	protected void onWrite(int count) {
		tcp.readBucket.add(count);
		if(trackStats) manager.extraTimeouts.add(count);
	}

	@Override
	protected void onStateChange(CloseReason reason, Throwable error) {
		switch(reason) {
		case CLOSE_READ:
		case CLOSE_WRITE:
			status = ConnectionState.CLOSING;
			tcp.state = ConnectionState.CLOSING;
			break;
		case CLOSE_BOTH:
			status = ConnectionState.CLOSED;
			tcp.state = ConnectionState.CLOSED;
			tcp.arm(System.nanoTime());
			break;
		case TERMINATE:
			// Terminating while still CONNECTING counts as FAILED, otherwise ABORTED; both cases
			// arm the timeout with the current time.
			status = tcp.state == ConnectionState.CONNECTING ? ConnectionState.FAILED : ConnectionState.ABORTED;
			tcp.state = status;
			tcp.arm(System.nanoTime());
			break;
		default:
			break;
		}
	}

	@Override
	protected void onClosing() {
		listener2.release();
	}

	@Override
	public boolean available() {
		return buffer == null ? false : buffer.available();
	}

	@Override
	public int read(byte[] data, int off, int avail) {
		return buffer == null ? 0 : buffer.read(data, off, avail);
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
		return buffer.getType();
	}

	@Override
	public int getStart() {
		return buffer.getStart();
	}

	@Override
	public int getEnd() {
		return buffer.getEnd();
	}

	@Override
	public boolean isValid() {
		return buffer.isValid();
	}

	@Override
	public Object getKey() {
		return buffer.getKey();
	}
	
	public Address getLocalAddress() {
		return (Address)buffer.getOwner();
	}

	public Address getRemoteAddress() {
		return (Address)buffer.getValue();
	}
}
