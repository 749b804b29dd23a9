package net.prinemex;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/** An IPv6 address as its eight 16-bit groups. */
public class Ipv6Address extends IpAddress
{
    public final short[] groups;

    /**
     * The array is kept as given and must have eight slots. Later writes to it change equals and
     * hashCode.
     */
    public Ipv6Address(short[] groups)
    {
        this.groups = groups;
    }

    /**
     * Reads sixteen bytes in network order, two per group.
     */
    public Ipv6Address(byte[] bytes)
    {
        this(new short[8]);
        for (int i = 0; i < 8; i++) {
            groups[i] = (short) ((bytes[2 * i] & 0xFF) << 8 | bytes[2 * i + 1] & 0xFF);
        }
    }

    /**
     * Groups are taken unsigned. The sum is at most 8 × 0xFFFF = 524280, so it cannot overflow.
     */
    public int wordSum()
    {
        int sum = 0;
        for (short group : groups) {
            sum += group & 0xFFFF;
        }
        return sum;
    }

    public InetAddress toInetAddress()
    {
        byte[] bytes = new byte[16];
        for (int i = 0; i < 8; i++) {
            bytes[2 * i] = (byte) (groups[i] >> 8);
            bytes[2 * i + 1] = (byte) groups[i];
        }
        try {
            // A sixteen-byte array is always accepted. For an IPv4-mapped address the JDK returns
            // an Inet4Address.
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean equals(Object o)
    {
        return o instanceof Ipv6Address && Arrays.equals(((Ipv6Address) o).groups, groups);
    }

    public int hashCode()
    {
        return Arrays.hashCode(groups);
    }

    public String toString()
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i > 0) b.append(':');
            b.append(Integer.toHexString(groups[i] & 0xFFFF));
        }
        return b.toString();
    }
}
