package net.prinemex;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** An IPv4 address; the first octet is the top byte of {@link #value}. */
public class Address extends IpAddress
{
    public final int value;
    public final byte[] bytes;

    public Address(int value)
    {
        this.value = value;
        this.bytes = new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public Address(int a, int b, int c, int d)
    {
        // Each part must be 0 to 255; a larger one spills into the octet above.
        this(a << 24 | b << 16 | c << 8 | d);
    }

    public Address(byte[] bytes)
    {
        this(bytes, 0);
    }

    public Address(byte[] bytes, int offset)
    {
        this((bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16 | (bytes[offset + 2] & 0xFF) << 8 | bytes[offset + 3] & 0xFF);
    }

    public int wordSum()
    {
        return (value >>> 16) + (value & 0xFFFF);
    }

    public InetAddress toInetAddress()
    {
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            // Four bytes are always a valid length, so this is not expected.
            throw new IllegalStateException(e);
        }
    }

    public boolean equals(Object o)
    {
        return o instanceof Address && ((Address) o).value == value;
    }

    public int hashCode()
    {
        return value;
    }

    public String toString()
    {
        // The unsigned shift leaves only the top octet, so the first part needs no mask.
        return (value >>> 24) + "." + (value >>> 16 & 0xFF) + "." + (value >>> 8 & 0xFF) + "." + (value & 0xFF);
    }
}
