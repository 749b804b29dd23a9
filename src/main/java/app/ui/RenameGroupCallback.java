/*
 * Continues group setup after the persistent group deletion started by RenameGroupListener. In
 * either case it goes on to create the P2P group with the chosen network name. If the deletion
 * reported failure, it first shows a long toast asking the user to delete the Wi-Fi Direct group
 * manually in Android Settings.
 */
package app.ui;

import app.wifi.p2p.ActionCallback;
import app.wifi.p2p.P2pError;
import app.wifi.p2p.P2pGroupCallback;
import app.wifi.p2p.P2pHelper;
import androidutil.AndroidUtils;
import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;

class RenameGroupCallback implements ActionCallback {
	private final Main activity;
	private final String networkName;
	private final P2pGroupCallback listener;
	final RenameGroupListener parent;
	
	RenameGroupCallback(RenameGroupListener parent, Main activity,
			String networkName, P2pGroupCallback listener) {
		this.parent = parent;
		this.activity = activity;
		this.networkName = networkName;
		this.listener = listener;
	}

	@Override
	public void onFailure(P2pError reason) {
		//warn about failure:
		AndroidUtils.showToastWithLength(activity,
				"Could not change WiFi Direct\n"
						+ "network name.\n"
						+ "Please delete WiFi Direct group\n"
						+ "manually in Android Settings!",
				true);
		//proceed creating group:
		P2pHelper.createGroup(activity, activity.p2pManager, activity.p2pChannel, networkName, listener);
	}

	@Override
	public void onSuccess() {
		//proceed creating group:
		P2pHelper.createGroup(activity, activity.p2pManager, activity.p2pChannel, networkName, listener);
	}
	
}
