package net.prinemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import org.junit.Test;

/** Addresses as the proxy and the tunnels parse and format them. */
public class IpAddressTest {

    @Test
    public void parsesAndFormats() throws Exception {
        IpAddress v4 = IpAddress.parse("192.168.49.1");
        assertEquals(new Address(192, 168, 49, 1), v4);
        assertEquals(0xC0A83101, ((Address) v4).value);
        assertEquals("192.168.49.1", v4.toString());
        assertEquals(0xC0A8 + 0x3101, v4.wordSum());

        IpAddress v6 = IpAddress.parse("[fe80::1:2]");
        assertEquals(InetAddress.getByName("fe80::1:2"), v6.toInetAddress());
        assertEquals("fe80:0:0:0:0:0:1:2", v6.toString());
        assertEquals(InetAddress.getByName("::ffff:10.0.0.1"), IpAddress.parse("::ffff:10.0.0.1").toInetAddress());

        assertEquals(HostPort.parse("10.1.2.3:8821"), new HostPort(new Address(10, 1, 2, 3), 8821));
        assertEquals(v4, AddressFormatter.ofInetAddress(InetAddress.getByName("192.168.49.1")));
    }

    @Test
    public void malformedAddressesAreNames() {
        for (String s : new String[] {"256.1.1.1", "1.2.3", "1:2:3:4:5:6:7:8:9", "router.ip"}) {
            assertTrue(s, IpAddress.parse(s) instanceof HostnameAddress);
        }
    }
}
