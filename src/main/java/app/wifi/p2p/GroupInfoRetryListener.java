/*
 * Takes the group info after createGroup and hands a non-null group to a new
 * ConnectionInfoRetryListener that shares the same Handler holder. A null group is requested again
 * through a GroupInfoRetryTask every 200 ms, and the callback gets NO_GROUP_INFO once the retries
 * run out.
 */
package app.wifi.p2p;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.GroupInfoListener;
import android.os.Handler;

import app.holder.ObjectHolder;
import app.system.LooperProvider;

/**
 * Requests the group info again after a delay while it is null, then requests the connection info.
 */
class GroupInfoRetryListener implements GroupInfoListener
{
	private final P2pGroupCallback callback;
	private final ObjectHolder state; // Holds the Handler for delayed retries, created on first use
	private final WifiP2pManager manager;
	private final Channel channel;
	private int retriesLeft;
	
	GroupInfoRetryListener(P2pGroupCallback callback, ObjectHolder state, WifiP2pManager manager, Channel channel)
	{
		this.callback = callback;
		this.state = state;
		this.manager = manager;
		this.channel = channel;
		this.retriesLeft = 5;
	}
	
	@Override
	public void onGroupInfoAvailable(WifiP2pGroup group)
	{
		if(group == null)
		{
			// retriesLeft counts 5, 4, 3, 2, 1 and then 0, so the sixth null answer in a row ends
			// in failure.
			if(retriesLeft == 0)
			{
				callback.onFailure(P2pError.NO_GROUP_INFO);
			}
			else
			{
				retriesLeft--;
				// The Handler is made lazily on LooperProvider's looper and reused by later
				// retries of both info listeners.
				if(state.value == null)
					state.value = new Handler(LooperProvider.getLooper());
				((Handler)state.value).postDelayed(new GroupInfoRetryTask(this, manager, channel, this),
					200L);
			}
		}
		else
		{
			ConnectionInfoRetryListener infoListener = new ConnectionInfoRetryListener(this, group, callback,
				manager, channel, state);
			manager.requestConnectionInfo(channel, infoListener);
		}
	}
}
