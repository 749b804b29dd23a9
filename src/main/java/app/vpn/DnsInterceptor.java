package app.vpn;

import app.holder.ObjectHolder;
import app.link.ConnectionBase;
import app.stats.StatsHttpHandler;
import net.prinemex.Address;
import net.zennedor.ClientSocket;
import portforward.ConnectResult;
import portforward.ForwardFactory;
import stream2.SessionFactory;

/**
 * Where a tunnel's TCP connections go: DNS over TCP and the stats page at the gateway
 * are served here, others reach their host through a real socket unless a host rule of
 * the session stops them.
 */
class DnsInterceptor implements ForwardFactory {
    private final StatsHttpHandler statsHandler;
    private final int gateway;
    private final SessionFactory dnsSessions;
    private final ObjectHolder visitor;
    /** The session this interceptor serves. */
    public ConnectionBase upstream;

    DnsInterceptor(StatsHttpHandler statsHandler, int gateway, SessionFactory dnsSessions, ObjectHolder visitor) {
        this.statsHandler = statsHandler;
        this.gateway = gateway;
        this.dnsSessions = dnsSessions;
        this.visitor = visitor;
    }

    @Override
    public ConnectResult connect(Address src, int srcPort, Address dest, int destPort, byte flags) {
        // Traffic to the gateway is never sent out. Port 53 gets a DNS session, port 80 the stats
        // page, and any other port gets null.
        if (dest.value == gateway) {
            if (destPort == 53) return new ConnectResult(dnsSessions.createSession(), false);
            if (destPort == 80) return new ConnectResult(statsHandler.createConnection(upstream), false);
            return null;
        }
        // Until the session is assigned, upstream is null and no host rule is checked.
        if (upstream != null && upstream.channel.matches(dest)) return null;
        return new ConnectResult(new ClientSocket(dest.toInetAddress(), destPort, 65536), true);
    }
}
