/*
 * A TunnelConnection that also keeps its VPNService and a shared StatsThread. It marks that thread
 * not idle in the beforeConnect hook and idle again in onReset.
 */
package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.client;

import java.net.InetSocketAddress;

class VpnTunnelWorker extends TunnelConnection
{
	private final StatsThread state;
	final VPNService service;

	VpnTunnelWorker(VPNService service, VPNService vp, InetSocketAddress server, String route, StatsThread state)
	{
		super(vp, server, route);
		this.service = service;
		this.state = state;
	}


	@Override
	protected void beforeConnect()
	{

		state.idle = false;

	}


	@Override
	protected void onReset()
	{

		state.idle = true;

	}
}
