/*
 * Receives the outcome of enabling P2P. On success it either creates the group directly or first
 * sets the device name and creates the group afterwards through SetNameCallback. On failure it
 * reports a P2pError to the group callback.
 */
package app.wifi.p2p;

import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;

class NameThenCreateListener implements ActionListener
{
	private final String name;
	private final WifiP2pManager manager;
	private final Channel channel;
	private final ActionListener listener;
	private final P2pGroupCallback callback;
	
	NameThenCreateListener(String name, WifiP2pManager manager, Channel channel, ActionListener listener,
		P2pGroupCallback callback)
	{
		this.name = name;
		this.manager = manager;
		this.channel = channel;
		this.listener = listener;
		this.callback = callback;
	}
	
	@Override
	public void onSuccess()
	{
		if(name == null || name.length() <= 0)
		{
			manager.createGroup(channel, listener);
			return;
		}
		
		// The group is created whether or not setting the device name succeeds
		P2pHelper.setDeviceName(manager, channel, name, new SetNameCallback(this, manager, channel, listener));
	}
	
	@Override
	public void onFailure(int code)
	{
		// -12345685 equals P2pHelper.ENABLE_P2P_FAILED_TO_ENABLE_WIFI, which becomes CANCELLED
		// here; other codes go through P2pError.fromCode.
		callback.onFailure(code == -12345685 ? P2pError.CANCELLED : P2pError.fromCode(code));
	}
}
