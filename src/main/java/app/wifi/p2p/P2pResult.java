/*
 * Outcome of P2pHelper.initialize: success carries the manager and channel with a null error;
 * failure carries the error with a null manager and channel.
 */
package app.wifi.p2p;

import android.net.wifi.p2p.WifiP2pManager;

public class P2pResult
{
	public final boolean success;
	public final P2pError error;
	public final WifiP2pManager manager;
	public final WifiP2pManager.Channel channel;
	
	P2pResult(WifiP2pManager manager, WifiP2pManager.Channel channel)
	{
		this.success = true;
		this.error = null;
		this.manager = manager;
		this.channel = channel;
	}
	
	P2pResult(P2pError error)
	{
		this.success = false;
		this.error = error;
		this.manager = null;
		this.channel = null;
	}
}
