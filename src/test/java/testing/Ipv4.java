package testing;

import java.util.Arrays;
import net.prinemex.Address;

/** Builds and checks the IPv4, TCP and UDP packets that tunnel clients exchange. */
public final class Ipv4 {
    /**
     * TCP flag bits as they sit in byte 13 of the header.
     */
    public static final int FIN = 1, SYN = 2, RST = 4, PSH = 8, ACK = 16;

    private Ipv4() {
    }

    /** The one's complement sum of 16-bit words, folded. */
    public static int sum(byte[] b, int off, int len, int sum) {
        // An odd length pads the last byte with a zero low byte; carries are then folded back in,
        // so the result fits 16 bits.
        for (int i = 0; i < len; i += 2) sum += (b[off + i] & 0xFF) << 8 | (i + 1 < len ? b[off + i + 1] & 0xFF : 0);
        while (sum >>> 16 != 0) sum = (sum & 0xFFFF) + (sum >>> 16);
        return sum;
    }

    public static int word(byte[] p, int i) {
        return (p[i] & 0xFF) << 24 | (p[i + 1] & 0xFF) << 16 | (p[i + 2] & 0xFF) << 8 | p[i + 3] & 0xFF;
    }

    /** A TCP segment with its checksum; a SYN carries the MSS option. */
    public static byte[] tcp(Address src, int sport, Address dst, int dport, int seq, int ack, int flags, byte[] payload) {
        // A SYN's 4-byte MSS option makes the header 24 bytes instead of 20.
        int header = (flags & SYN) != 0 ? 24 : 20;
        byte[] s = new byte[header + payload.length];
        s[0] = (byte) (sport >> 8); s[1] = (byte) sport; s[2] = (byte) (dport >> 8); s[3] = (byte) dport;
        for (int i = 0; i < 4; i++) { s[4 + i] = (byte) (seq >>> 24 - 8 * i); s[8 + i] = (byte) (ack >>> 24 - 8 * i); }
        // Data offset in 32-bit words goes in the high nibble, so 20 bytes give 0x50 and 24 give
        // 0x60.
        s[12] = (byte) (header << 2);
        s[13] = (byte) flags;
        s[14] = (byte) 0xFF; s[15] = (byte) 0xFF;
        // MSS option: kind 2, length 4, value 0x05B4 (1460).
        if (header == 24) { s[20] = 2; s[21] = 4; s[22] = 0x05; s[23] = (byte) 0xB4; }
        System.arraycopy(payload, 0, s, header, payload.length);
        // The pseudo-header sum of both addresses, protocol 6 and segment length is seeded in;
        // bytes 16-17 are still zero while summing.
        int c = ~sum(s, 0, s.length, src.wordSum() + dst.wordSum() + 6 + s.length) & 0xFFFF;
        s[16] = (byte) (c >> 8); s[17] = (byte) c;
        return s;
    }

    /** A UDP datagram with its checksum. */
    public static byte[] udp(Address src, int sport, Address dst, int dport, byte[] payload) {
        byte[] d = new byte[8 + payload.length];
        d[0] = (byte) (sport >> 8); d[1] = (byte) sport; d[2] = (byte) (dport >> 8); d[3] = (byte) dport;
        d[4] = (byte) (d.length >> 8); d[5] = (byte) d.length;
        System.arraycopy(payload, 0, d, 8, payload.length);
        // Same pseudo-header as TCP, with protocol 17 and the datagram length.
        int c = ~sum(d, 0, d.length, src.wordSum() + dst.wordSum() + 17 + d.length) & 0xFFFF;
        d[6] = (byte) (c >> 8); d[7] = (byte) c;
        return d;
    }

    /** An IPv4 packet around a transport payload. */
    public static byte[] ip(Address src, Address dst, int protocol, byte[] payload) {
        byte[] p = new byte[20 + payload.length];
        // Version 4 with a 5-word header; the checksum, offsets and lengths elsewhere all assume
        // no options.
        p[0] = 0x45;
        p[2] = (byte) (p.length >> 8); p[3] = (byte) p.length;
        p[8] = 64; p[9] = (byte) protocol;
        System.arraycopy(src.bytes, 0, p, 12, 4);
        System.arraycopy(dst.bytes, 0, p, 16, 4);
        // Only the 20 header bytes are summed, while the checksum field is still zero.
        int c = ~sum(p, 0, 20, 0) & 0xFFFF;
        p[10] = (byte) (c >> 8); p[11] = (byte) c;
        System.arraycopy(payload, 0, p, 20, payload.length);
        return p;
    }

    /** Checks a packet's IP and transport checksums, and returns it. */
    public static byte[] checked(byte[] p) {
        // Accepts only option-free headers whose total length is exactly the array length.
        if ((p[0] & 0xFF) != 0x45 || ((p[2] & 0xFF) << 8 | p[3] & 0xFF) != p.length) throw new AssertionError("not a whole IPv4 packet");
        // A header with a correct checksum sums to 0xFFFF.
        if (sum(p, 0, 20, 0) != 0xFFFF) throw new AssertionError("IP checksum");
        int protocol = p[9] & 0xFF;
        if ((protocol == 6 || protocol == 17)
                && sum(p, 20, p.length - 20, new Address(p, 12).wordSum() + new Address(p, 16).wordSum() + protocol + p.length - 20) != 0xFFFF) {
            throw new AssertionError("transport checksum");
        }
        return p;
    }

    /** The TCP payload of a packet. */
    public static byte[] tcpPayload(byte[] p) {
        // Byte 32 is the TCP data offset, assuming a 20-byte IP header; (nibble << 4) >> 2 gives
        // the header length in bytes.
        return Arrays.copyOfRange(p, 20 + ((p[32] & 0xF0) >> 2), p.length);
    }
}
