/*
 * CreateGroupRetryListener posts this Runnable 200 ms after a BUSY failure; it calls createGroup
 * again with that same listener, so each further failure goes back through that listener's retry
 * count.
 */
package app.wifi.p2p;

import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;

class CreateGroupRetryTask implements Runnable
{
	final CreateGroupRetryListener owner;
	private final WifiP2pManager manager;
	private final Channel channel;
	private final ActionListener listener;
	
	CreateGroupRetryTask(CreateGroupRetryListener owner, WifiP2pManager manager, Channel channel,
		ActionListener listener)
	{
		this.owner = owner;
		this.manager = manager;
		this.channel = channel;
		this.listener = listener;
	}
	
	@Override
	public void run()
	{
		manager.createGroup(channel, listener);
	}
}
