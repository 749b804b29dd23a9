package app.wifi.p2p;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.os.Handler;

import app.holder.ObjectHolder;
import app.system.LooperProvider;

/**
 * Requests the connection info again after a delay while it is null; once out of retries the group info is
 * reported without a group owner address.
 */
class ConnectionInfoRetryListener implements ConnectionInfoListener
{
	final GroupInfoRetryListener owner;
	private final WifiP2pGroup group;
	private final P2pGroupCallback callback;
	private final WifiP2pManager manager;
	private final Channel channel;
	private final ObjectHolder state; // Of the Handler or null; is the same object as GroupInfoRetryListener.state
	private int retriesLeft;
	
	ConnectionInfoRetryListener(GroupInfoRetryListener owner, WifiP2pGroup group, P2pGroupCallback callback,
		WifiP2pManager manager, Channel channel, ObjectHolder state)
	{
		this.owner = owner;
		this.group = group;
		this.callback = callback;
		this.manager = manager;
		this.channel = channel;
		this.state = state;
		// After the first null result, up to five more requests are made 200 ms apart, so at least
		// one second passes before giving up.
		this.retriesLeft = 5;
	}
	
	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info)
	{
		if(info == null)
		{
			// Out of retries: the group is still reported, with a null group owner address,
			// instead of a failure.
			if(retriesLeft == 0)
			{
				group.getOwner();
				callback.onGroupInfo(new P2pGroupInfo(manager, channel, group, null));
			}
			else
			{
				retriesLeft--;
				// The Handler holder is shared with the create group and group info retries, so a
				// single Handler serves the whole chain.
				if(state.value == null)
					state.value = new Handler(LooperProvider.getLooper());
				((Handler)state.value).postDelayed(new ConnectionInfoRetryTask(this, manager, channel, this),
					200L);
			}
		}
		else
		{
			group.getOwner();
			callback.onGroupInfo(new P2pGroupInfo(manager, channel, group, info.groupOwnerAddress));
		}
	}
}
