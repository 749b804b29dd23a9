/*
 * Bridges one tunnel link to per-protocol handlers. Frames from the codec go to the session
 * object, which parses IPv4 packets and control messages and feeds the TCP, UDP and ICMP handlers.
 * Output from those handlers and from forwarded connections is merged by a fair scheduler and
 * drained in write. The constructor registers the shared timer wheel with the link and submits the
 * write task; onClosed undoes both and closes flows. Forwarded connections enter through transfer
 * or openChannel and join the same scheduler as extra sources.
 */
package app.tunnel;

import app.auth.AuthResolver;
import app.buffer2.TcpChannel;
import app.config.Config;
import app.event.SessionFactory;
import app.event.Transferor;
import app.link.ConnectionBase;
import app.link.Link;
import app.link.TimerWheel;
import app.net.callbacks.DataHandler;
import app.net.callbacks.ShutdownMode;
import app.net.callbacks.WriteCallback;
import app.util.Factory;
import app.util.UtilException;
import firewall.ChannelFactory;
import firewall.NetworkContext;
import firewall.PortRule;
import frame.ip.Frame;
import frame.packet.CombinedFrame;
import frame.session.SessionEncoder;
import frame.session.SessionFrame;
import framing.FrameHandler;
import net.prinemex.Address;
import net.prinemex.AddressFormatter;
import net.ip.IpPacketHandler;
import net.pelvito.Dispatcher;
import net.pelvito.FlagTask;
import net.pelvito.SelectorTask;
import net.fentarel.FairScheduler;
import net.fentarel.Releasable;
import portforward.ConnectResult;
import portforward.ForwardConnection;
import portforward.ForwardFactory;
import portforward.ForwardSession;
import addr.Prober;
import session.SessionHandler;
import timing2.Clock;
import gallatro.ExpiryFactory;
import gallatro.PacketScheduler;
import gallatro.UdpForwarder;

public abstract class AbstractTunnelSession extends ConnectionBase implements DataHandler, WriteCallback, ExpiryFactory, Transferor {
    /**
     * Shared by every instance and handed to each UDP forwarder; it yields a status listener that
     * does nothing.
     */
    private static final Factory configFactory = new DefaultConfigFactory();
    public final FrameHandler codec;
    private final ForwardFactory filter;
    private final Dispatcher scheduler;
    private final Link channel2;
    private final int clientAddress;
    private final CombinedFrame tcpFlow;
    private final UdpForwarder udpFlow;
    private final IpPacketHandler ipHandler;
    public final SessionBase session;
    /**
     * Package-visible so ReconnectTask can ask whether any source has output ready.
     */
    final FairScheduler pipeline2;
    private final ReconnectTask closeTask;

    /**
     * Casts each argument to the concrete type openTransfer takes, so other implementations fail
     * with a ClassCastException.
     */
    @Override
    public void transfer(AddressFormatter src, int srcPort, AddressFormatter dst, int dstPort, Object proto, SessionFactory factory) {
        this.openTransfer((Address)src, srcPort, (Address)dst, dstPort, (Byte)proto, (SessionFactory) factory);
    }

    public AbstractTunnelSession(Dispatcher scheduler, byte delimiter, int clientAddress, int localAddress, Integer a, Integer b, Clock clock, Prober device, ForwardFactory filter, PacketScheduler packetScheduler, Link channel, int port, String destination, Config config, AuthResolver authenticator) {
        super(clock, port, destination, config);
        this.codec = new FrameHandler(delimiter);
        this.filter = filter;
        this.scheduler = scheduler;
        this.channel2 = channel;
        // onClosed removes this registration again, so the two calls must stay paired.
        channel.addMember(this.timers);
        this.timer = null;
        this.clientAddress = clientAddress;
        this.tcpFlow = new CombinedFrame(clock, this, 1478);
        this.udpFlow = new UdpForwarder(this, scheduler, this.timers, packetScheduler, clock, configFactory);
        this.ipHandler = new IpPacketHandler(device, scheduler, localAddress);
        // Built after the three protocol handlers because it receives them and dispatches parsed
        // packets to them.
        this.session = new ClientSession(this, clientAddress, localAddress, a, b, this.tcpFlow, this.udpFlow, this.ipHandler, clock, this.timers, authenticator);
        this.pipeline2 = new FairScheduler(new SessionEncoder());
        // Every source, including forwarded connections added later, is enqueued with the same
        // value 12.
        this.pipeline2.enqueue(this.session, 12);
        this.pipeline2.enqueue(this.tcpFlow, 12);
        this.pipeline2.enqueue(this.udpFlow, 12);
        this.pipeline2.enqueue(this.ipHandler, 12);
        this.codec.setHandler(this);
        // Incoming frames are handed to the session object's read, which parses them.
        this.codec.requestRead(this.session, 1);
        this.closeTask = new ReconnectTask(this);
        // Submitting the task starts the write cycle, which asks the codec to write whenever the
        // scheduler has a ready entry.
        scheduler.submit(this.closeTask);
    }

    @Override
    protected ChannelFactory createHandler(NetworkContext context) {
        return null;
    }

    @Override
    public void onData(Object data) {

    }

    @Override
    public void writeEnd() {
        throw new UtilException();
    }

    @Override
    public int write(byte[] buffer, int offset, int length, int a, int b) {
        int writtenBytes = this.pipeline2.read(buffer, offset, this.session.maxPacketSize);
        this.timers.mediumTimeouts.add(writtenBytes);
        // With nothing ready, the codec gets a null callback and size 0, matching ReconnectTask's
        // request when idle.
        if (!this.pipeline2.hasReadyEntry()) {
            this.codec.requestWrite((WriteCallback) null, 0);
        }
        return writtenBytes;
    }

    @Override
    public boolean onWriteError(Exception e) {
        return false;
    }

    @Override
    public void onClosed(ShutdownMode mode, Exception e) {
        this.channel2.removeMember(this.timers);
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.closeTask.scheduleReconnect();
        PortRule ruleIterator = this.selector.firstRule;
        while (ruleIterator != null) {
            ruleIterator.setEnabled(false);
            ruleIterator = ruleIterator.next;
        }

        this.tcpFlow.closeAll();

        if (mode == ShutdownMode.CLOSE_READ) {
            this.codec.start();
        }
    }

    /**
     * A null result from the filter refuses the flow and resets the factory. With a source, a
     * ForwardSession handles it and is submitted once per task type it implements, twice if both.
     * Otherwise a ForwardConnection is bound to result.target and submitted. Either way, the
     * scheduler handle is stored on the new object.
     */
    public void openTransfer(Address src, int srcPort, Address dst, int dstPort, Byte proto, SessionFactory factory) {
        ConnectResult result = this.filter.connect(src, srcPort, dst, dstPort, proto);

        if (result == null) {
            factory.reset();
        } else if (result.source != null) {
            ForwardSession forwardSession = new ForwardSession(this.timers, dst, dstPort, src, srcPort, proto, factory, result.reusable);
            result.source.setHandler(forwardSession);
            if (result.source instanceof SelectorTask) {
                this.scheduler.submit((SelectorTask) result.source);
            }

            if (result.source instanceof FlagTask) {
                this.scheduler.submit((FlagTask) result.source);
            }

            forwardSession.listener2 = this.pipeline2.enqueue(forwardSession, 12);
        } else {
            ForwardConnection forwardConnection = new ForwardConnection(this.timers, dst, dstPort, src, srcPort, proto, factory, result.reusable);
            forwardConnection.setHandler(result.target);
            this.scheduler.submit(forwardConnection);
            forwardConnection.listener = this.pipeline2.enqueue(forwardConnection, 12);
        }


    }

    @Override
    public SessionHandler openChannel(Address src, int srcPort, Address dst, int dstPort, Byte proto) {
        ForwardSession forwardSession = new ForwardSession(this.timers, dst, dstPort, src, srcPort, proto, true);
        TcpChannel channel3 = this.tcpFlow.connect(src, srcPort, dst, dstPort, proto, forwardSession);
        if (channel3 == null) {
            forwardSession = null;
        } else {
            forwardSession.attach(channel3);
            forwardSession.listener2 = this.pipeline2.enqueue(forwardSession, 12);
        }
        return forwardSession;
    }

    @Override
    public Releasable createExpiry(Frame frame, int priority) {
        return this.pipeline2.enqueue((SessionFrame) frame, priority);
    }

    public TimerWheel getTimers() {
        return this.timers;
    }

    @Override
    public Dispatcher getExecutor() {
        return this.scheduler;
    }

    @Override
    public UdpForwarder getPipe() {
        return this.udpFlow;
    }

    /**
     * Called from ClientSession with the resolver's code for an auth request, or the status bits
     * of a status message.
     */
    protected abstract void onAuthResult(int i);

    /**
     * Receives the third and fourth strings of an auth request, after onAuthResult has run.
     */
    protected abstract void onAuthComplete(String str, String str2);
}
