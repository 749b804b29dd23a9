/*
 * Continuation after setting the device name during group creation. Either outcome calls
 * createGroup with the given listener, so a failed rename never stops the group from being
 * created.
 */
package app.wifi.p2p;

import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;

class SetNameCallback implements ActionCallback
{
	final NameThenCreateListener owner;
	private final WifiP2pManager manager;
	private final Channel channel;
	private final ActionListener listener;
	
	SetNameCallback(NameThenCreateListener owner, WifiP2pManager manager, Channel channel, ActionListener listener)
	{
		this.owner = owner;
		this.manager = manager;
		this.channel = channel;
		this.listener = listener;
	}
	
	@Override
	public void onSuccess()
	{
		manager.createGroup(channel, listener);
	}
	
	@Override
	public void onFailure(P2pError error)
	{
		// The error is dropped; the flow goes on exactly as on success.
		onSuccess();
	}
}
