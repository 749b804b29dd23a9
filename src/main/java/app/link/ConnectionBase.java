package app.link;

import app.config.Config;
import app.stats.UpdateCommandHandler;
import firewall.ChannelFactory;
import firewall.HostRuleList;
import firewall.NetworkContext;
import firewall.PortRuleTable;
import timing2.Clock;
import util.event.Cancellable;

/**
 * What every tunnel session (IP tunnel, PPP, SSTP) has: its traffic, the port
 * and host rules that the stats page sets for it, and who it is.
 */
public abstract class ConnectionBase implements NetworkContext {
    public final Clock clock;
    /** The throttle rate the session was opened with, in bytes per second. */
    public final int rate;
    /** The client's endpoint. */
    public final String address;
    /**
     * Made at field initialisation, so it exists before the constructor hands it to
     * UpdateCommandHandler.
     */
    public final TimerWheel timers = new TimerWheel();
    /** Forwarded ports from the phone into the session. */
    public final PortRuleTable selector;
    /** Hosts the session may not reach. */
    public final HostRuleList channel;
    /** Carries out the stats page's commands on this session. */
    public final UpdateCommandHandler pipeline;
    /** What ends with the session, if anything. */
    public Cancellable timer;
    /** The name the client gave when it signed in. */
    public volatile String host;
    /** Counts the changes of the rules, so that the stats pages show them anew. */
    public volatile int ruleVersion;

    protected ConnectionBase(Clock clock, int rate, String address, Config config) {
        this.clock = clock;
        this.rate = rate;
        this.address = address;
        // createHandler is called from this constructor, before any subclass constructor body
        // runs, so subclass fields are not yet set inside it. The selector and channel must exist
        // before the pipeline, which takes both.
        this.selector = new PortRuleTable(createHandler(this));
        this.channel = new HostRuleList(config);
        this.pipeline = new UpdateCommandHandler(this, timers, channel, selector);
    }

    /** The factory of the listeners that forwarded ports open. */
    protected abstract ChannelFactory createHandler(NetworkContext context);

    /** Reports that the rules changed. */
    public void detach() {
        ruleVersion++;
    }
}
