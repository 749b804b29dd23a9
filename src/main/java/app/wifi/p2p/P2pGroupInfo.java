/*
 * Snapshot of a created group: the constructor copies the network name, passphrase, interface and
 * owner device address out of the WifiP2pGroup, and the object keeps the manager and channel for
 * later calls.
 */
package app.wifi.p2p;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;

import java.net.InetAddress;

public class P2pGroupInfo
{
	public final WifiP2pManager manager;
	public final Channel channel;
	public final WifiP2pGroup group;
	public final String networkName, passphrase, interfaceName, ownerDeviceAddress;
	// Null if the connection info could not be obtained
	public final InetAddress groupOwnerAddress;
	
	public P2pGroupInfo(WifiP2pManager manager, Channel channel, WifiP2pGroup group, InetAddress groupOwnerAddress)
	{
		this.manager = manager;
		this.channel = channel;
		this.group = group;
		networkName = group.getNetworkName();
		passphrase = group.getPassphrase();
		interfaceName = group.getInterface();
		WifiP2pDevice owner = group.getOwner();
		// A group without an owner device gives a null ownerDeviceAddress instead of a
		// NullPointerException.
		ownerDeviceAddress = owner == null ? null : owner.deviceAddress;
		this.groupOwnerAddress = groupOwnerAddress;
	}
}
