/*
 * Last step after CreateGroupListener succeeds. Whether deleting the persistent group succeeds or
 * fails, it goes on to create the P2P group with the given network name and listener. Only the
 * failure path touches the shared port holder.
 */
package app.ui;

import app.holder.ObjectHolder;
import app.wifi.p2p.ActionCallback;
import app.wifi.p2p.P2pError;
import app.wifi.p2p.P2pGroupCallback;
import app.wifi.p2p.P2pHelper;
import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;

class CreateGroupCallback implements ActionCallback {
	private final Main activity;
	private final String networkName;
	private final P2pGroupCallback listener;
	private final ObjectHolder portHolder;
	final CreateGroupListener parent;
	
	CreateGroupCallback(CreateGroupListener parent, Main activity,
			String networkName, P2pGroupCallback listener,
			ObjectHolder portHolder) {
		this.parent = parent;
		this.activity = activity;
		this.networkName = networkName;
		this.listener = listener;
		this.portHolder = portHolder;
	}

	@Override
	public void onFailure(P2pError reason) {
		// Stores 100 in the shared port holder before creating the group. AddressCallback treats
		// any non-negative value as a usable port.
		portHolder.value = 100;
		//proceed:
		P2pHelper.createGroup(activity, activity.p2pManager, activity.p2pChannel, networkName, listener);
	}

	@Override
	public void onSuccess() {
		//proceed:
		P2pHelper.createGroup(activity, activity.p2pManager, activity.p2pChannel, networkName, listener);
	}
	
}
