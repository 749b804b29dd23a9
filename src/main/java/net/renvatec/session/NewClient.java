/*
 * Client registration message of kind 0, written as a create id, an app version byte and an
 * optional device string; BlockBundle splices it into the first block of a new-client packet.
 */
package net.renvatec.session;

import codec.wire.VarInts;
import net.renvatec.Payload;

public class NewClient implements Payload {

	public final int createId;
	public final byte appVersion;
	public final String device;
	
	public NewClient(int createId, byte appVersion, String device) {
		this.createId = createId;
		this.appVersion = appVersion;
		this.device = device;
	}

	public byte getKind() {
		return 0x00;
	}

	/**
	 * Without a device the size header becomes 5 * 3 + 2 = 17, which still divides back to 5.
	 */
	public boolean hasWideField() {
		return device == null;
	}

	public boolean hasExtraByte() {
		return false;
	}

	public int size() {
		return device == null ? 5 : 5 + VarInts.sizeOfString(device);
	}

	public void writeTo(byte[] dst, int off) {
		off += VarInts.writeVarInt28(createId, dst, off);
		off += VarInts.writeVarByte(appVersion, dst, off);
		if(device != null) VarInts.writeString(device, dst, off);
	}

	public String toString() {
		return "AENewClient [createID=" + createId + ", appVersion=" +
				appVersion + ", device=" + device + "]";
	}


}
