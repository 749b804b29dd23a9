package net.prinemex;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** A host given by name, resolved only when a socket address is needed. */
public class HostnameAddress extends IpAddress
{
    public final String name;

    public HostnameAddress(String name)
    {
        this.name = name;
    }

    /** A name has no place in a checksum. */
    public int wordSum()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Resolves on every call, so each call may do a lookup. An unknown name gives null rather than
     * an exception, so callers must check.
     */
    public InetAddress toInetAddress()
    {
        try {
            return InetAddress.getByName(name);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Names compare ignoring case, as host names do.
     */
    public boolean equals(Object o)
    {
        return o instanceof HostnameAddress && ((HostnameAddress) o).name.equalsIgnoreCase(name);
    }

    /**
     * Lower-cased so that names equal under equalsIgnoreCase also hash alike.
     */
    public int hashCode()
    {
        return name.toLowerCase().hashCode();
    }

    public String toString()
    {
        return name;
    }
}
