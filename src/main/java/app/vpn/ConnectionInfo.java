/*
 * Holds the data for one connection: its TimerWheel, remote address, id and start time. It also
 * holds mutable byte counters, a closed flag and an index, which the accept and close paths share
 * with the service's connections list.
 */
package app.vpn;

import app.link.TimerWheel;

public class ConnectionInfo {
    public final TimerWheel source;
    public final String address;
    public final int id;

    public long lastBytesIn;
    public long lastBytesOut;

    /**
     * Volatile, so a value written by one thread is visible to any thread that reads the shared
     * connections list.
     */
    public volatile boolean closed;
    public int index;

    public final long startTime;

    public ConnectionInfo(TimerWheel source, int id, long startTime, String address) {
        this.source = source;
        this.id = id;
        this.startTime = startTime;
        this.address = address;

        this.closed = false;
        this.index = -1;
    }
}
