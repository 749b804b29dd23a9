/*
 * Session start message of kind 1 carrying the app build in a two-byte body.
 */
package net.renvatec.session;

import codec.wire.VarInts;
import net.renvatec.Payload;

public class NewSession implements Payload {

	public final int appBuild;
	
	public NewSession(int appBuild) {
		this.appBuild = appBuild;
	}
	
	public byte getKind() {
		return 0x01;
	}

	public int size() {
		return 2;
	}

	/**
	 * Sets the extra-byte flag, so the size header is 2 * 3 + 1 = 7.
	 */
	public boolean hasExtraByte() {
		return true;
	}

	public boolean hasWideField() {
		return false;
	}

	public void writeTo(byte[] dst, int off) {
		VarInts.writeVarInt14(appBuild, dst, off);
	}

	public String toString() {
		return "AENewSession [appBuild=" + appBuild + "]";
	}

}
