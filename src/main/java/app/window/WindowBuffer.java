package app.window;

import timing2.Clock;

/**
 * Puts fragmented IPv4 packets back together (RFC 791). Each slot gathers the
 * fragments of one datagram; a slot that is not complete in time is reused.
 */
public class WindowBuffer {
    private static final int MAX_PACKET = 65535;

    private final Slot[] slots;
    private final Clock clock;
    private final int timeoutMillis;
    private final MatchResult result = new MatchResult();

    private static final class Slot {
        long addresses;
        int id;
        long expires;
        boolean used;
        byte[] data;
        /** One flag per 8-byte block of payload received. */
        boolean[] have;
        int headerLength;
        int total = -1;
    }

    public WindowBuffer(int slotCount, Clock clock, int timeoutMillis) {
        this.slots = new Slot[slotCount];
        for (int i = 0; i < slotCount; i++) slots[i] = new Slot();
        this.clock = clock;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Takes one fragment.
     * @return the whole packet once its last missing fragment came, else null;
     *         the result is valid until the next call
     */
    public MatchResult find(byte[] packet, int offset, int length) {
        // The header length counts 32-bit words, so 0x45 gives 20 bytes.
        int headerLength = (packet[offset] & 15) << 2;
        int flags = (packet[offset + 6] & 0xFF) << 8 | packet[offset + 7] & 0xFF;
        // The offset field counts 8-byte units: 185 means byte 1480.
        int fragmentOffset = (flags & 0x1FFF) << 3;
        boolean more = (flags & 0x2000) != 0;
        int payload = length - headerLength;
        // Drops a fragment with a negative payload, one past 65535 bytes, or a non-final one whose
        // payload is not a multiple of 8.
        if (payload < 0 || 20 + fragmentOffset + payload > MAX_PACKET || more && (payload & 7) != 0) return null;

        long addresses = (long) word(packet, offset + 12) << 32 | word(packet, offset + 16) & 0xFFFFFFFFL;
        // Identification and protocol, with both addresses, tell datagrams apart.
        int id = (packet[offset + 4] & 0xFF) << 16 | (packet[offset + 5] & 0xFF) << 8 | packet[offset + 9] & 0xFF;
        long now = clock.now();
        Slot slot = null, free = null;
        for (Slot s : slots) {
            // Expired slots are freed before matching, so a late fragment starts a fresh slot.
            if (s.used && now - s.expires >= 0) s.used = false;
            if (s.used && s.addresses == addresses && s.id == id) slot = s;
            else if (!s.used && free == null) free = s;
        }
        if (slot == null) {
            // When every slot is busy, the fragment is dropped.
            if (free == null) return null;
            slot = free;
            // Buffers are allocated once and reused; have covers 8192 blocks of 8 bytes.
            if (slot.data == null) {
                slot.data = new byte[MAX_PACKET];
                slot.have = new boolean[MAX_PACKET / 8 + 1];
            }
            slot.used = true;
            slot.addresses = addresses;
            slot.id = id;
            slot.expires = now + timeoutMillis;
            slot.total = -1;
            slot.headerLength = 0;
            // Flags left by the slot's previous datagram must not count.
            java.util.Arrays.fill(slot.have, false);
        }
        if (fragmentOffset == 0) {
            slot.headerLength = headerLength;
            System.arraycopy(packet, offset, slot.data, 0, 20);
        }
        System.arraycopy(packet, offset + headerLength, slot.data, 20 + fragmentOffset, payload);
        // The end is rounded up: offset 1480 with 13 bytes marks blocks 185 and 186.
        for (int block = fragmentOffset >> 3; block < (fragmentOffset + payload + 7) >> 3; block++) slot.have[block] = true;
        if (!more) slot.total = fragmentOffset + payload;

        // Needs both the last fragment and the one at offset zero.
        if (slot.total < 0 || slot.headerLength == 0) return null;
        for (int block = 0; block < (slot.total + 7) >> 3; block++) {
            if (!slot.have[block]) return null;
        }
        // The slot is free again, but result still points into its array until the slot is reused.
        slot.used = false;
        // the first fragment's header, without options, in front of the whole payload
        byte[] data = slot.data;
        // Header length 5, because only 20 header bytes were kept.
        data[0] = (byte) (0x40 | 5);
        int total = 20 + slot.total;
        // For example, 3000 payload bytes give 3020.
        data[2] = (byte) (total >> 8);
        data[3] = (byte) total;
        data[6] = 0;
        data[7] = 0;
        result.data = data;
        result.offset = 0;
        result.length = total;
        return result;
    }

    private static int word(byte[] b, int i) {
        return (b[i] & 0xFF) << 24 | (b[i + 1] & 0xFF) << 16 | (b[i + 2] & 0xFF) << 8 | b[i + 3] & 0xFF;
    }
}
