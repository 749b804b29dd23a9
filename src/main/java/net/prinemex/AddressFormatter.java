package net.prinemex;

import java.net.InetAddress;

/**
 * Base of the address types: the word sum that goes into the checksums of the
 * TCP and UDP pseudo header, and the conversion from {@link InetAddress}.
 */
public abstract class AddressFormatter
{
    /** The sum of the address's 16-bit words, not folded. */
    public abstract int wordSum();

    /**
     * Four bytes make an Address. Any other length is read as the sixteen bytes of an IPv6
     * address.
     */
    public static IpAddress ofInetAddress(InetAddress address)
    {
        byte[] bytes = address.getAddress();
        return bytes.length == 4 ? new Address(bytes) : new Ipv6Address(bytes);
    }
}
