/*
 * run shows the PairingDialog for the client pairing ID through the owner's service, wrapping the
 * callback in a CallbackAdapter so the dialog's result reaches it.
 */
package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import app.stats.BooleanCallback;

class PairingRunnable implements Runnable {
	final ServiceRequestListener owner;
	private final int clientPairingID;
	private final BooleanCallback callback;

	PairingRunnable(ServiceRequestListener owner, int clientPairingID, BooleanCallback callback) {
		this.owner = owner;
		this.clientPairingID = clientPairingID;
		this.callback = callback;
	}

	@Override
	public void run() {
		PairingDialog.show(owner.service, clientPairingID, new CallbackAdapter(this, callback));
	}
}
