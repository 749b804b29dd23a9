package app.link;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.prinemex.Address;
import ratelimit.UsageMeter;
import timing2.Clock;

/**
 * The phone as the stats page shows it: what the device monitor learns of its
 * connection, power and radio, the load of the NIO loop, and the traffic of
 * each tunnel session.
 */
public class Link {
    public final String name;
    public final Clock clock;
    /** The busy share of the NIO loop. */
    public final UsageMeter samples = new UsageMeter(1000);
    /** The traffic of the open tunnel sessions. */
    public final List<TimerWheel> members = new CopyOnWriteArrayList<>();

    /**
     * Holds UNKNOWN until the monitor reports. networkType and operatorName stay null until set.
     */
    public volatile LinkState linkState = LinkState.UNKNOWN, dataState = LinkState.UNKNOWN;
    public volatile NetworkType networkType;
    public volatile RadioTechnology radioTechnology = RadioTechnology.UNKNOWN;
    public volatile PowerSource powerSource = PowerSource.UNKNOWN;
    /** Battery level in percent and temperature, from the battery broadcast. */
    public volatile float latitude = Float.NaN, longitude = Float.NaN;
    public volatile int minSignal, maxSignal, signalLevel, peakSignal;
    public volatile String operatorName;
    public volatile Address currentRoute;
    public volatile Collection scanResults;
    /** Change counters, one per source of device data. */
    public volatile int wifiRssi, towerId, cellId, channel, slot;

    public Link(String name, Clock clock) {
        this.name = name;
        this.clock = clock;
    }

    /**
     * Duplicates are not checked. removeMember removes only the first match.
     */
    public void addMember(TimerWheel member) {
        members.add(member);
    }

    public void removeMember(TimerWheel member) {
        members.remove(member);
    }
}
