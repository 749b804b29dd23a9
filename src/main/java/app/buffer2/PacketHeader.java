package app.buffer2;

import net.prinemex.AddressFormatter;

/**
 * The PacketHeader class builds the 20-byte TCP header of a
 * reset or acknowledgement segment.
 */
class PacketHeader {

    public PacketHeader next;

    public AddressFormatter src;

    public AddressFormatter dst;

    public Object owner;

    public final byte[] header;

    /** Constructor for a packet header. */
    public PacketHeader() {
        // Bytes 12, 14, 15, 18 and 19 are set only here. Every build therefore reuses a 20-byte
        // header with data offset 5 words, window 0 and urgent pointer 0.
        header = new byte[20];
        header[12] = 80;
        header[14] = 0;
        header[15] = 0;
        header[18] = 0;
        header[19] = 0;
    }

    /**
     * Builds a reset answering the given packet.
     * @param syn True to acknowledge the packet's sequence space (RST+ACK),
     *            false to reset with the packet's acknowledgement number as sequence.
     */
    public void buildFromPacket(AddressFormatter srcAddr, AddressFormatter dstAddr, Object attachment, byte[] data, int offset,
            int length, boolean syn) {
        src = srcAddr;
        dst = dstAddr;
        owner = attachment;
        // The checksum starts from the base constant, both address sums and the incoming segment's
        // two port words. A sum does not depend on the order of the ports.
        int chk = 20510 + srcAddr.wordSum() + dstAddr.wordSum() + 256*(data[offset] & 0xFF) + (data[offset+1] & 0xFF)
            + 256*(data[offset+2] & 0xFF) + (data[offset+3] & 0xFF);
        // The reply swaps the incoming ports.
        header[0] = data[offset+2];
        header[1] = data[offset+3];
        header[2] = data[offset];
        header[3] = data[offset+1];
        int q;
        if (syn) {
            // Acknowledges everything the segment occupies: its sequence number, plus the payload,
            // plus one each for SYN and FIN. The payload is length minus the header length taken
            // from byte 12 (e.g. 0x50 >> 2 = 20).
            q = ((data[offset+4] & 0xFF) << 24) + ((data[offset+5] & 0xFF) << 16) + ((data[offset+6] & 0xFF) << 8)
                + (data[offset+7] & 0xFF) + length - ((data[offset+12] & 0xF0) >> 2) + ((data[offset+13] & 2)>>1) +
                (data[offset+13] & 1);
            header[4] = 0;
            header[5] = 0;
            header[6] = 0;
            header[7] = 0;
            header[8] = (byte)(q >>> 24);
            header[9] = (byte)(q >>> 16);
            header[10] = (byte)(q >>> 8);
            header[11] = (byte)q;
            header[13] = 0x14;
            // 0x10 is the ACK bit now set in the flag byte. The RST-only branch adds no flag term,
            // so the base already covers the RST bit.
            chk += (((q & 0xFFFF) + (q >>> 0x10 & 0xFFFF) + 0x10));
        } else {
            // Without SYN, the reset takes the incoming acknowledgement number as its sequence
            // number and carries no ACK.
            header[4] = data[offset+8];
            header[5] = data[offset+9];
            header[6] = data[offset+10];
            header[7] = data[offset+11];
            header[8] = 0;
            header[9] = 0;
            header[10] = 0;
            header[11] = 0;
            header[13] = 4;
            chk += (((header[4] & 0xFF)<<8) + (header[5] & 0xFF) + ((header[6] & 0xFF)<<8) + (header[7] & 0xFF));
        }
        // Two end-around-carry folds, then ones' complement. Example: 0x2FFFE folds to 0x10000,
        // then to 0x0001, giving checksum 0xFFFE.
        q  = (chk >> 16) + (0xFFFF & chk);
        chk = ((q >> 16) + (0xFFFF & q)) ^ 0xFFFF;
        header[16] = (byte)(chk>>>8);
        header[17] = (byte)chk;
    }

    /**
     * Builds a reset with the given sequence number.
     */
    public void buildAck(AddressFormatter srcAddr, int srcPort, AddressFormatter dstAddr, int dstPort,
    		Object attachment, int seq) {
        src = srcAddr;
        dst = dstAddr;
        owner = attachment;
        int chk = 20510 + srcAddr.wordSum() + dstAddr.wordSum() + (0xFFFF & srcPort) + (0xFFFF & dstPort);
        header[0] = (byte)(srcPort>>>8);
        header[1] = (byte)srcPort;
        header[2] = (byte)(dstPort>>>8);
        header[3] = (byte)dstPort;
        header[4] = (byte)(seq >>> 24);
        header[5] = (byte)(seq >>> 16);
        header[6] = (byte)(seq >>> 8);
        header[7] = (byte)seq;
        header[8] = 0;
        header[9] = 0;
        header[10] = 0;
        header[11] = 0;
        header[13] = 4;
        // The flag byte is RST only, which the base already counts, so no flag term is added.
        chk += ((seq >>> 0x10 & 0xFFFF) + (seq & 0xFFFF));
        chk  = (chk >> 16) + (chk & 0xFFFF);
        chk = ((chk >> 16) + (chk & 0xFFFF)) ^ 0xFFFF;
        header[16] = (byte)(chk>>>8);
        header[17] = (byte)chk;
    }

    /**
     * Builds a reset that acknowledges seq + length.
     */
    public void buildData(AddressFormatter srcAddr, int srcPort, AddressFormatter dstAddr, int dstPort, Object attachment,
            int seq, int length) {
        src = srcAddr;
        dst = dstAddr;
        owner = attachment;
        int chk = 20510 + srcAddr.wordSum() + dstAddr.wordSum() + (srcPort & 0xFFFF) + (0xFFFF & dstPort);
        header[0] = (byte)(srcPort>>>8);
        header[1] = (byte)srcPort;
        header[2] = (byte)(dstPort>>>8);
        header[3] = (byte)dstPort;
        int q = seq + length;
        header[4] = 0;
        header[5] = 0;
        header[6] = 0;
        header[7] = 0;
        header[8] = (byte)(q >>> 24);
        header[9] = (byte)(q >>> 16);
        header[10] = (byte)(q >>> 8);
        header[11] = (byte)q;
        header[13] = 0x14;
        chk = chk + (((q & 0xFFFF) + (q >>> 0x10 & 0xFFFF) + 0x10));
        chk  = (chk >> 16) + (chk & 0xFFFF);
        chk = ((chk >> 16) + (chk & 0xFFFF)) ^ 0xFFFF;
        header[16] = (byte)(chk>>>8);
        header[17] = (byte)chk;
    }

    /**
     * Builds an acknowledgement with the given sequence and acknowledgement numbers.
     */
    public void buildSynAck(AddressFormatter srcAddr, int srcPort, AddressFormatter dstAddr, int dstPort,
    		Object attachment, int seq, int ack) {
        src = srcAddr;
        dst = dstAddr;
        owner = attachment;
        int chk = 20510 + srcAddr.wordSum() + dstAddr.wordSum() + (srcPort & 0xFFFF) + (0xFFFF & dstPort);
        header[0] = (byte)(srcPort>>>8);
        header[1] = (byte)srcPort;
        header[2] = (byte)(dstPort>>>8);
        header[3] = (byte)dstPort;
        header[4] = (byte)(seq >>> 24);
        header[5] = (byte)(seq >>> 16);
        header[6] = (byte)(seq >>> 8);
        header[7] = (byte)seq;
        header[8] = (byte)(ack >>> 24);
        header[9] = (byte)(ack >>> 16);
        header[10] = (byte)(ack >>> 8);
        header[11] = (byte)ack;
        header[13] = 0x10;
        // The flag byte is ACK only, so 0x10 is added and the RST bit counted in the base is
        // removed with -4.
        chk = chk + (((seq >>> 0x10 & 0xFFFF) + (seq & 0xFFFF) + (ack >>> 0x10 & 0xFFFF) + (ack & 0xFFFF)  + 0x10)
        		+ - 4);
        chk  = (chk >> 16) + (chk & 0xFFFF);
        chk = ((chk >> 16) + (chk & 0xFFFF)) ^ 0xFFFF;
        header[16] = (byte)(chk>>>8);
        header[17] = (byte)chk;
    }

}
