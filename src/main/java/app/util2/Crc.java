package app.util2;

import checksum.CrcUtil;

/**
 * The PPP frame check sequences of RFC 1662: FCS-16 and FCS-32 updates on the
 * reflected tables, without the final inversion.
 */
public class Crc {

	private static final int[] FCS16 = CrcUtil.tableFor(0x8408);
	private static final int[] FCS32 = CrcUtil.tableFor(0xEDB88320);

	public static int updateCrc16(int crc, byte octet) {
		// The mask keeps a sign-extended byte in 0..255, so byte 0x80 indexes 128. >>> shifts in
		// zeros.
		return FCS16[(crc ^ octet) & 0xFF] ^ (crc >>> 8);
	}

	/**
	 * Same update over buf[off, off+len), with no final inversion.
	 */
	public static int updateCrc16(int crc, byte[] buf, int off, int len) {
		return CrcUtil.update(FCS16, crc, false, buf, off, len);
	}

	public static int updateCrc32(int crc, byte octet) {
		return FCS32[(crc ^ octet) & 0xFF] ^ (crc >>> 8);
	}

	public static int updateCrc32(int crc, byte[] buf, int off, int len) {
		return CrcUtil.update(FCS32, crc, false, buf, off, len);
	}
}
