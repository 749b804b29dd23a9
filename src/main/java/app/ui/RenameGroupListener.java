/*
 * Handles the result of a WifiP2pManager action before the group is created under a new name. On
 * success it deletes the persistent group in config and leaves the rest to RenameGroupCallback. On
 * failure it shows the same warning toast that RenameGroupCallback uses and creates the group
 * straight away. Unlike CreateGroupListener, it has no port holder to write.
 */
package app.ui;

import android.net.wifi.p2p.WifiP2pManager;

import androidutil.AndroidUtils;
import app.wifi.p2p.P2pGroupCallback;
import app.wifi.p2p.P2pGroupInfo;
import app.wifi.p2p.P2pHelper;
import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;
import wifi.p2p.WifiP2pHelper;

class RenameGroupListener implements WifiP2pManager.ActionListener {
	private final Main activity;
    private final P2pGroupInfo config;
    private final P2pGroupCallback listener;
	private final String networkName;
	final HotspotStartCallback parent;
	
	RenameGroupListener(HotspotStartCallback parent, Main activity,
			P2pGroupInfo config, String networkName,
			P2pGroupCallback listener) {
		this.parent = parent;
		this.activity = activity;
		this.config = config;
		this.networkName = networkName;
		this.listener = listener;
	}

	@Override
	public void onFailure(int reason) {
		//warn about failure:
		AndroidUtils.showToastWithLength(activity,
				"Could not change WiFi Direct\n"
						+ "network name.\n"
						+ "Please delete WiFi Direct group\n"
						+ "manually in Android Settings!",
				true);
		//proceed:
		P2pHelper.createGroup(activity, activity.p2pManager, activity.p2pChannel, networkName, listener);
	}

	/**
	 * Group creation is handed to RenameGroupCallback, so it starts only after the deletion has
	 * answered.
	 */
	@Override
	public void onSuccess() {
		//proceed to change network name:
		WifiP2pHelper.deletePersistentGroup(activity.p2pManager, activity.p2pChannel, config.group, new RenameGroupCallback(this, activity,
				networkName, listener));
	}
	
}
