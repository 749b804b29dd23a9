/*
 * Bodiless message built on EmptyField with the byte 0x06.
 */
package net.renvatec.session;

import app.wire.EmptyField;

public class PauseSession extends EmptyField {

	public PauseSession() {
		super((byte) 0x06);
	}
	
	public String toString() {
		return "AEPauseSession []";
	}

}
