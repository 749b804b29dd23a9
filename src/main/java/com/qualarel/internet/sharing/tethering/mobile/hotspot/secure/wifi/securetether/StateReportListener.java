/*
 * Forwards port events to service.broadcast with code 200, the port type's ordinal and the new
 * port count. A released port is sent with count -1.
 */
package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import ports.PortListener;
import ports.PortType;

class StateReportListener implements PortListener {
	final TetheringService service;
	StateReportListener(TetheringService service) {
		this.service = service;
	}

	@Override
	public void onPortChanged(PortType portType, int newNumPorts) {
		service.broadcast(200, portType.ordinal(), newNumPorts);
	}

	@Override
	public void onPortReleased(PortType portType) {
		service.broadcast(200, portType.ordinal(), -1);
	}
}
