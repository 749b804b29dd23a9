package net.prinemex;

import java.net.InetSocketAddress;

public
class HostPort
{
    public final IpAddress address;
    public final int port;

    public
    HostPort(IpAddress address, int port)
    {
        this.address = address;
        this.port = port;
    }


    public
    InetSocketAddress toSocketAddress()
    {
        return new InetSocketAddress(address == null ? null : address.toInetAddress(), port);
    }


    @Override
    public
    String toString()
    {
        return address == null ? "0.0.0.0:" + port : address.toString() + ":" + port;
    }


    @Override
    public
    int hashCode()
    {
        // Adds port times 31 to the address hash. With no address the port alone is the hash, so
        // HostPort(null, 80) hashes to 80.
        return address != null ? address.hashCode() + (port * 31) : port;
    }

    @Override
    public
    boolean equals(Object o)
    {
        if (o == this) return true;

        if (!(o instanceof HostPort)) {
            return false;
        } else {
            HostPort e = (HostPort) o;

            if (e.port != port) {
                return false;
            } else {
                if (address == null) {
                    return e.address == null;
                } else return address.equals(e.address);
            }
        }
    }

    public static
    HostPort of(InetSocketAddress socketAddress)
    {
        // Unresolved socket addresses keep their host name as a HostnameAddress; resolved ones go
        // through AddressFormatter.ofInetAddress.
        return socketAddress == null ? null :
               socketAddress.isUnresolved() ? new HostPort(new HostnameAddress(socketAddress.getHostName()), socketAddress.getPort())
                                            : new HostPort(AddressFormatter.ofInetAddress(socketAddress.getAddress()), socketAddress.getPort());
    }

    public static
    HostPort parse(String host)
    {
        if (host == null) return null;

        int i = host.lastIndexOf(':');

        return i < 0 ? new HostPort(IpAddress.parse(host), 0)
                     : host.lastIndexOf(':', i - 1) < 0
                         ? new HostPort(IpAddress.parse(host.substring(0, i)), Integer.parseInt(host.substring(i + 1)))
                         : failEx();
    }

    private static
    HostPort failEx()
    {
        throw new IllegalArgumentException();
    }
}
