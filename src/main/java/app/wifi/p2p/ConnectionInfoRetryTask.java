/*
 * Delayed step of the connection info retry loop: ConnectionInfoRetryListener posts it on a
 * Handler, and it calls requestConnectionInfo again with the listener that judges the new answer.
 */
package app.wifi.p2p;

import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;

class ConnectionInfoRetryTask implements Runnable
{
	final ConnectionInfoRetryListener owner;
	private final WifiP2pManager manager;
	private final Channel channel;
	private final ConnectionInfoListener listener;
	
	ConnectionInfoRetryTask(ConnectionInfoRetryListener owner, WifiP2pManager manager, Channel channel,
		ConnectionInfoListener listener)
	{
		this.owner = owner;
		this.manager = manager;
		this.channel = channel;
		this.listener = listener;
	}
	
	@Override
	public void run()
	{
		// The reply returns to that listener, which may post another task of this kind.
		manager.requestConnectionInfo(channel, listener);
	}
}
