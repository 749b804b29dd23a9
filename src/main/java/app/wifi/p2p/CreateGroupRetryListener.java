package app.wifi.p2p;

import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.GroupInfoListener;
import android.os.Handler;

import app.holder.ObjectHolder;
import app.system.LooperProvider;

/**
 * Retries createGroup while the framework reports BUSY. Any other failure code goes to the
 * callback as a P2pError.
 */
class CreateGroupRetryListener implements ActionListener
{
	private final WifiP2pManager manager;
	private final Channel channel;
	private final GroupInfoListener groupInfoListener;
	private final ObjectHolder state; // Set to TRUE when group creation was still busy after the last retry
	private final P2pGroupCallback callback;
	private final ObjectHolder retryState; // Holds the Handler for delayed retries, created on first use
	private int retriesLeft;
	
	CreateGroupRetryListener(WifiP2pManager manager, Channel channel, GroupInfoListener groupInfoListener,
		ObjectHolder state, P2pGroupCallback callback, ObjectHolder retryState)
	{
		this.manager = manager;
		this.channel = channel;
		this.groupInfoListener = groupInfoListener;
		this.state = state;
		this.callback = callback;
		this.retryState = retryState;
		this.retriesLeft = 5;
	}
	
	@Override
	public void onSuccess()
	{
		// A created group leads to the group info request, which starts the group info retry
		// chain.
		manager.requestGroupInfo(channel, groupInfoListener);
	}
	
	@Override
	public void onFailure(int code)
	{
		// Retries only while more than one is left. Starting at 5, that gives four retries: five
		// createGroup calls in all, 200 ms apart.
		if(code == WifiP2pManager.BUSY && retriesLeft != 1)
		{
			retriesLeft--;
			if(retryState.value == null)
				retryState.value = new Handler(LooperProvider.getLooper());
			((Handler)retryState.value).postDelayed(new CreateGroupRetryTask(this, manager, channel, this),
				200L);
		}
		else if(code == WifiP2pManager.BUSY)
		{
			// Out of retries; a group may still exist, so check for its info
			state.value = Boolean.TRUE;
			manager.requestGroupInfo(channel, groupInfoListener);
		}
		else
		{
			callback.onFailure(P2pError.fromCode(code));
		}
	}
}
