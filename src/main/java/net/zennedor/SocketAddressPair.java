/*
 * Holds a connection's local and remote socket addresses, which ClientSocket hands to the session
 * handler on attach, and formats both through NetUtils in toString.
 */
package net.zennedor;

import java.net.SocketAddress;
import net.NetUtils;

public class SocketAddressPair
{
    public final SocketAddress local;
    public final SocketAddress remote;

    public SocketAddressPair(SocketAddress local, SocketAddress remote)
    {
        this.local = local;
        this.remote = remote;
    }

    @Override
    public String toString()
    {
        return "NIOSocketAddressPair [local=" + NetUtils.formatSocketAddress(local) + ", remote=" + NetUtils.formatSocketAddress(remote) + "]";
    }
}
