/*
 * Handles the result of a WifiP2pManager action and then starts group creation. On success it
 * first deletes the persistent group named in config, and CreateGroupCallback goes on to
 * createGroup afterwards. On failure it skips the deletion and creates the group at once. Both
 * paths end in the same P2pHelper.createGroup call.
 */
package app.ui;

import android.net.wifi.p2p.WifiP2pManager;

import app.holder.ObjectHolder;
import app.wifi.p2p.P2pGroupCallback;
import app.wifi.p2p.P2pGroupInfo;
import app.wifi.p2p.P2pHelper;
import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;
import wifi.p2p.WifiP2pHelper;

class CreateGroupListener implements WifiP2pManager.ActionListener {
	private final Main activity;
	private final P2pGroupInfo config;
	private final ObjectHolder portHolder;
	private final String networkName;
	private final P2pGroupCallback listener;
	final HotspotStartCallback parent;
	
	CreateGroupListener(HotspotStartCallback parent, Main activity,
			P2pGroupInfo config, ObjectHolder portHolder,
			String networkName, P2pGroupCallback listener) {
		this.parent = parent;
		this.activity = activity;
		this.config = config;
		this.portHolder = portHolder;
		this.networkName = networkName;
		this.listener = listener;
	}

	@Override
	public void onFailure(int reason) {
		// This is the same port value that CreateGroupCallback writes on its failure path.
		portHolder.value = 100;
		//proceed:
		P2pHelper.createGroup(activity, activity.p2pManager, activity.p2pChannel, networkName, listener);
	}

	@Override
	public void onSuccess() {
		// Creation waits for the deletion result, which is delivered to CreateGroupCallback, so
		// the two P2P calls run in order.
		WifiP2pHelper.deletePersistentGroup(activity.p2pManager, activity.p2pChannel, config.group,
				new CreateGroupCallback(this, activity, networkName, listener, portHolder));
	}
	
}
