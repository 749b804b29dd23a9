/*
 * Passes the pairing result straight to the stored BooleanCallback; outer keeps the
 * PairingRunnable that created it.
 */
package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import app.stats.BooleanCallback;

class CallbackAdapter implements PairingCallback {
	final PairingRunnable outer;
	private final BooleanCallback callback;
	CallbackAdapter(PairingRunnable outer, BooleanCallback callback) {
		this.outer = outer;
		this.callback = callback;
	}

	@Override
	public void onResult(boolean paired) {
		callback.onResult(paired);
	}
}
