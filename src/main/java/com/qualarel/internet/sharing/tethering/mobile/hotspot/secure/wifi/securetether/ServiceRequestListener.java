/*
 * Each register call posts a PairingRunnable through AndroidUtils.runOnMainThread, so the pairing
 * dialog is shown from the main thread.
 */
package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import androidutil.AndroidUtils;
import app.stats.BooleanCallback;
import app.stats.ListenerRegistry;

class ServiceRequestListener implements ListenerRegistry {
	final TetheringService service;
	ServiceRequestListener(TetheringService service) {
		this.service = service;
	}

	@Override
	public void register(int clientPairingID, BooleanCallback callback) {
		AndroidUtils.runOnMainThread(new PairingRunnable(this, clientPairingID, callback));
	}
}
