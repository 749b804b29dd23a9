/*
 * Bodiless message built on EmptyField with the byte 0x03.
 */
package net.renvatec.session;

import app.wire.EmptyField;

public class SessionEnd extends EmptyField {

	public SessionEnd() {
		super((byte) 0x03);
	}
	
	public String toString() {
		return "AESessionEnd []";
	}

}
