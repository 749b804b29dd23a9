package dnscache;

import dnsresolver.Question;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import net.NetUtils;

/** Builds DNS messages (RFC 1035). */
public class DnsPacketBuilder {

    /**
     * The upstream DNS server: 8.8.8.8, or the host of the setting "securetether.dns"
     * (host:port), which points the resolver at another server, such as one on this machine.
     */
    public static final byte[] DEFAULT_FLAGS = upstream();

    /**
     * This runs once, when the class loads. The host is everything before the last ':', so the
     * setting must contain one, and the port is not used. An unknown host fails class
     * initialisation.
     */
    private static byte[] upstream() {
        String setting = System.getProperty("securetether.dns");
        if (setting == null) return NetUtils.IPV4_MASK;
        try {
            return InetAddress.getByName(setting.substring(0, setting.lastIndexOf(':'))).getAddress();
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(setting, e);
        }
    }

    /**
     * Builds a message with one question and, when an address is given, one A
     * (or AAAA) record for it.
     *
     * @param id the message id
     * @param opcode the kind of query
     * @param response whether the message is a response
     * @param recursion whether recursion is desired and available
     * @param question the question
     * @param ttl the record's time to live in seconds
     * @param address the IPv4 or IPv6 address of the answer, or null for none
     */
    public static byte[] buildQuery(int id, int opcode, boolean response, boolean recursion, Question question, int ttl, byte[] address) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // QR is 0x8000, the opcode takes bits 11 to 14, and 0x0180 sets both RD and RA. Example: a
        // response with opcode 0 and recursion gives 0x8180.
        int flags = (response ? 0x8000 : 0) | (opcode & 15) << 11 | (recursion ? 0x0180 : 0);
        short16(out, id);
        short16(out, flags);
        // The counts are one question, one answer or none, and no authority or additional records.
        short16(out, 1);
        short16(out, address != null ? 1 : 0);
        short16(out, 0);
        short16(out, 0);
        for (int i = 0; i < question.labels.length; i++) {
            out.write(question.labels[i].length);
            out.write(question.labels[i].array, question.labels[i].offset, question.labels[i].length);
        }
        // A zero-length label ends the name.
        out.write(0);
        short16(out, question.type);
        short16(out, question.dclass);
        if (address != null) {
            // 0xC00C is a compression pointer to offset 12, where the question name starts just
            // after the 12-byte header.
            short16(out, 0xC00C);
            // Type 1 is A and 28 is AAAA. Any address that is not 4 bytes long is written as AAAA.
            short16(out, address.length == 4 ? 1 : 28);
            short16(out, question.dclass);
            // The TTL is written as a 32-bit big-endian value in two halves. Example: 3600 gives
            // 0x0000 then 0x0E10.
            short16(out, ttl >>> 16);
            short16(out, ttl);
            short16(out, address.length);
            out.write(address, 0, address.length);
        }
        return out.toByteArray();
    }

    private static void short16(ByteArrayOutputStream out, int value) {
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so no mask is needed.
        out.write(value >> 8);
        out.write(value);
    }
}
