/*
 * Connects the session parser to the tunnel. An auth request stores its first string as the
 * tunnel's host and reports the code the resolver returns for that name. It then passes the third
 * and fourth strings to onAuthComplete.
 */
package app.tunnel;

import app.auth.AuthResolver;
import app.link.TimerWheel;
import frame.packet.CombinedFrame;
import net.ip.IpPacketHandler;
import timing2.Clock;
import gallatro.PacketHandler;

class ClientSession extends SessionBase {
    final AbstractTunnelSession tunnel;
    private final AuthResolver authenticator;

    ClientSession(AbstractTunnelSession tunnel, int clientAddress, int localAddress, Integer a, Integer b, CombinedFrame tcpHandler, PacketHandler udpHandler, IpPacketHandler icmpHandler, Clock clock, TimerWheel statistics, AuthResolver authResolver) {
        super(clientAddress, localAddress, a, b, tcpHandler, udpHandler, icmpHandler, clock, statistics);
        this.tunnel = tunnel;
        this.authenticator = authResolver;
    }

    @Override
    public boolean onAuthRequest(String name, String a, String b, String c) {
        this.tunnel.host = name;
        this.tunnel.onAuthResult(this.authenticator.resolve(name));
        this.tunnel.onAuthComplete(b, c);
        return true;
    }

    @Override
    public void onAuthStatus(int code) {
        this.tunnel.onAuthResult(code);
    }

    @Override
    public boolean onReadError(Exception e) {
        return false;
    }
}
