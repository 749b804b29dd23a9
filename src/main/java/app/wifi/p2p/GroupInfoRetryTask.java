/*
 * Delayed step of the group info retry loop: GroupInfoRetryListener posts it 200 ms after a null
 * answer, and it calls requestGroupInfo again with that same listener.
 */
package app.wifi.p2p;

import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.GroupInfoListener;

class GroupInfoRetryTask implements Runnable
{
	final GroupInfoRetryListener owner;
	private final WifiP2pManager manager;
	private final Channel channel;
	private final GroupInfoListener listener;
	
	GroupInfoRetryTask(GroupInfoRetryListener owner, WifiP2pManager manager, Channel channel, GroupInfoListener listener)
	{
		this.owner = owner;
		this.manager = manager;
		this.channel = channel;
		this.listener = listener;
	}
	
	@Override
	public void run()
	{
		manager.requestGroupInfo(channel, listener);
	}
}
