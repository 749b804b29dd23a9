package app.window;

import net.prinemex.AddressFormatter;

/** The two ends of a TCP connection, as the stack looks its connections up. */
public class MatchKey {
    private AddressFormatter remote, local;
    private int remotePort, localPort;
    private boolean checksum;

    /**
     * Fills the key in place, so one instance can be reused for each lookup.
     */
    public void init(AddressFormatter remote, int remotePort, AddressFormatter local, int localPort, boolean checksum) {
        this.remote = remote;
        this.remotePort = remotePort;
        this.local = local;
        this.localPort = localPort;
        this.checksum = checksum;
    }

    /**
     * Both keys need init first, because remote and local are compared with equals.
     */
    public boolean sameAs(MatchKey other) {
        return other != null && remotePort == other.remotePort && localPort == other.localPort && checksum == other.checksum
                && remote.equals(other.remote) && local.equals(other.local);
    }

    /**
     * Gives a separate key to keep, since init overwrites this one; the address objects are
     * shared.
     */
    public MatchKey copy() {
        MatchKey copy = new MatchKey();
        copy.init(remote, remotePort, local, localPort, checksum);
        return copy;
    }
}
