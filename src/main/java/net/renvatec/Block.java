/*
 * Keeps a block as one byte array: a kind byte, a two-byte message count, then encoded messages
 * back to back. Messages come from encodeMessage or encodeInto, are gathered by the constructor
 * and append, and are trimmed by skipPrefix with an earlier Frame.
 */
package net.renvatec;

import codec.wire.Serializer;
import codec.wire.VarInts;

public class Block {

	public static final Serializer SERIALIZER = new BlockSerializer();

	byte[] data;

	/**
	 * Starts at kind 0 with the count set to the number of arrays given.
	 */
	public Block(byte[] ... payload) {
		if (payload == null || payload.length == 0) throw new IllegalArgumentException();
		int totalLength = 3;
		for (byte[] bs : payload) totalLength += bs.length;
		data = new byte[totalLength];
		
		VarInts.writeVarByte((byte) 0, data, 0);
		VarInts.writeVarInt14(payload.length, data, 1);
		int off = 3;
		
		for (byte[] bs : payload) {
			System.arraycopy(bs, 0, data, off, bs.length);
			off += bs.length;
		}
		
		if (off != data.length) throw new IllegalStateException(); 
	}
	
	Block(byte[] data) {
		this.data = data;
	}
	
	public void append(byte[] ... payload) {
		if (payload == null || payload.length == 0) throw new IllegalArgumentException();
		int length = 0;
		for (byte[] bs : payload) length += bs.length;
		byte[] ndata = new byte[data.length + length];
		
		System.arraycopy(data, 0, ndata, 0, data.length);
		
		int off = data.length;
		data = ndata;
		// The old count is read from the copied header, then raised by the number of appended
		// arrays.
		VarInts.writeVarInt14(VarInts.readVarInt14(data, 1) + payload.length, data, 1);
		
		for (byte[] bs : payload) {
			System.arraycopy(bs, 0, data, off, bs.length);
			off += bs.length;
		}
		
		if (off != data.length) throw new IllegalStateException(); 
	}
	
	/**
	 * 
	 * Encodes a message into a byte array, using the following format:
	 * - size header (Int14: payload size times three, plus flag bits)
	 * - message type (Int21)
	 * - message kind (one byte)
	 * - message payload
	 */
	public static byte[] encodeMessage(int type, Payload msg) {
		byte[] data = new byte[6 + msg.size()];
		int off = 0;
		
		// The flags sit below the multiple of three: size 2 with the extra byte gives 7, and 7 / 3
		// is still 2.
		int payloadSize = msg.size() * 3;
		if (msg.hasExtraByte()) payloadSize++;
		if (msg.hasWideField()) payloadSize += 2;
		off += VarInts.writeVarInt14(payloadSize, data, off);
		
		off += VarInts.writeVarInt21(type, data, off);
		off += VarInts.writeVarByte(msg.getKind(), data, off);
		
		msg.writeTo(data, off);
	
		return data;
	}
	
	static int encodeInto(int type, Payload msg, byte[] dst, int off) {
		int payloadSize = msg.size() * 3;
		if (msg.hasExtraByte()) payloadSize++;
		if (msg.hasWideField()) payloadSize += 2;
		off += VarInts.writeVarInt14(payloadSize, dst, off);
		
		off += VarInts.writeVarInt21(type, dst, off);
		off += VarInts.writeVarByte(msg.getKind(), dst, off);
		
		msg.writeTo(dst, off);
		return msg.size() + 6;
	}
	
	public byte[] getData() {
		return data;
	}

	public int getLength() {
		return data.length;
	}

	/**
	 * True when nothing follows the header, whatever the count says.
	 */
	public boolean isEmpty() {
		return data.length == 3;
	}
	
	public byte getKind() {
		return VarInts.readVarByte(data, 0);
	}

	/** Drops the data before the frame's offset, bumps the kind and recounts the messages. */
	public void skipPrefix(Frame end) {
		int n = 0;
		int off = 3;
		// The kind changes on every skip, so a frame from an earlier state, or a repeated skip,
		// does nothing.
		if (end.kind != getKind()) return;
		
		// Room for a fresh header plus every byte from the frame's offset on.
		byte[] nd = new byte[data.length + 3 - end.offset];
		VarInts.writeVarByte((byte) ((VarInts.readVarByte(data, 0) + 1) & 0x7F), nd, 0);
		System.arraycopy(data, end.offset, nd, 3, data.length - end.offset);
		data = nd;
		
		// Walks messages by their size header: 7 gives 7 / 3 + 6 = 8 bytes, matching encodeInto's
		// size plus six.
		while (off < data.length) {
			int len = VarInts.readVarInt14(data, off);
			off += len / 3 + 6;
			n += 1;
		}
		
		VarInts.writeVarInt14(n, data, 1);
		
	}

}
