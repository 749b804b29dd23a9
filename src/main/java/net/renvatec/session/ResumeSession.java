/*
 * Session resume message of kind 5 whose four-byte body holds the timestamp in whole minutes.
 */
package net.renvatec.session;

import codec.wire.VarInts;
import net.renvatec.Payload;

public class ResumeSession implements Payload {

	public final long timeStamp;

	public ResumeSession(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public byte getKind() {
		return 0x05;
	}

	public boolean hasExtraByte() {
		return false;
	}

	public boolean hasWideField() {
		return false;
	}

	public int size() {
		return 4;
	}

	public void writeTo(byte[] dst, int off) {
		// Subtracts a fixed millisecond offset and divides by 60000, so 1440000120000 becomes 2.
		VarInts.writeVarInt28((int) ((timeStamp - 1440000000000L) / 60000), dst, off);
	}

	public String toString() {
		return "AEResumeSession [timeStamp=" + timeStamp + "]";
	}

}
