/*
 * Collects blocks keyed by id in a TreeMap and encodes them as one packet: prefix byte 0x02 for a
 * new client, or 0x03 followed by the session id, then the entry count, each block with its id cut
 * to 21 bits, and a CRC over all of it. Only one of header and sessionId is set, and encode
 * branches on which.
 */
package net.renvatec;

import bitset.Uint52;
import checksum.CrcUtil;
import codec.wire.VarInts;
import net.renvatec.session.NewClient;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class BlockBundle implements Iterable {

	private final static int[] crcTable = CrcUtil.tableFor(0xEDB88320);

	private final Map entries = new TreeMap();
	
	private final Payload header;
	private final Uint52 sessionId;
	
	public BlockBundle(int createID, byte appVersion, String deviceName) {
		header = new NewClient(createID, appVersion, deviceName);
		sessionId = null;
	}

	public BlockBundle(Uint52 sessionId) {
		if (sessionId == null) throw new IllegalArgumentException();
		this.header = null;
		this.sessionId = sessionId;
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	public void put(Uint52 blockId, Block block) {
		entries.put(blockId, block);
	}
	
	public byte[] encode() {
		int length;
		int off;

		if (sessionId == null) {
			// Fixed byte reserves for prefix, count and CRC, plus the header message in the
			// new-client case; the check at the end throws if the writes do not fill the array
			// exactly.
			length = 14 + header.size();
		} else {
			length = 15;
		}

		for (Iterator it = entries.values().iterator(); it.hasNext();)
			length += ((Block) it.next()).getLength() + 3;

		byte[] res = new byte[length];

		if (sessionId == null) {
			off = 0;
			res[off++] = 0x02;
		} else {
			off = 0;
			res[off++] = 0x03;
			off += VarInts.writeVarLong49(sessionId.longValue(), res, off);
		}

		off += VarInts.writeVarInt14(entries.size(), res, off);

		boolean init = (header != null);
		for (Iterator it = entries.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();

			off += VarInts.writeVarInt21(
					((Uint52) entry.getKey()).maskedInt(2097151), res, off);
			byte[] data = ((Block) entry.getValue()).getData();

			// Only the first block in id order gets the NewClient message inserted right after its
			// header, with its count raised by one.
			if (init) {
				res[off++] = data[0];
				off += VarInts.writeVarInt14(VarInts.readVarInt14(data, 1) + 1,
						res, off);
				off += Block.encodeInto(0, header, res, off);
				System.arraycopy(data, 3, res, off, data.length - 3);
				off += data.length - 3;
				init = false;
			} else {
				System.arraycopy(data, 0, res, off, data.length);
				off += data.length;
			}

		}

		int crc = CrcUtil.update(crcTable, -1, true, res, 0, off);
		// Masked so the signed CRC is written as an unsigned 32-bit value.
		off += VarInts.writeVarLong35(crc & 0xFFFFFFFFL, res, off);

		if (off != res.length) throw new IllegalStateException();
		return res;
	}

	public Iterator iterator() {
		return entries.entrySet().iterator();
	}

}
