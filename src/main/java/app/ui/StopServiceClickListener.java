package app.ui;

import android.view.View;

import androidutil.AndroidUtils;
import app.codec.io.ClassEnumReader;
import app.codec.io.OrdinalEnumWriter;
import app.wifi.p2p.P2pHelper;
import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;
import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.TetheringService;

/** notified after user pressed the button that should cause the SecureTether service to stop. */
class StopServiceClickListener implements View.OnClickListener {
	private final Main activity;
	final HomeScreen parent;
	
	StopServiceClickListener(HomeScreen parent, Main activity) {
		this.parent = parent;
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Without a WifiP2pManager nothing is stopped; only a toast is shown.
		if (activity.p2pManager == null) {
			//Wifi Direct is not available:
			AndroidUtils.showToastWithLength(activity, "Cannot access WiFi Direct!\nPlease try again later.", true);
		} else {
			//stop after some toast:
			AndroidUtils.showToastWithLength(activity, "Stopping SecureTether service...", true);
			//stop whatever is most convenient with current service status:
			WifiState status = (WifiState) activity.wifiConfig.get("pcs", new ClassEnumReader(WifiState.class));
			// A missing or unreadable "pcs" value is treated as WIFI_ON.
			if (status == null)
				status = WifiState.WIFI_ON;
			// The stored state decides how much to undo. Each case stops the service first, then
			// removes what that state implies.
			switch (status) {
			case WIFI_OFF:
				//remember to turn off wifi after stopping:
				TetheringService.stop(activity);
				activity.p2pManager.removeGroup(activity.p2pChannel, null);
				P2pHelper.disableP2p(activity, activity.p2pManager, activity.p2pChannel, true, false, null);
				break;
			case WIFI_ON:
				//remember to turn off wifi p2p after stopping:
				TetheringService.stop(activity);
				activity.p2pManager.removeGroup(activity.p2pChannel, null);
				P2pHelper.disableP2p(activity, activity.p2pManager, activity.p2pChannel, false, true, null);
				break;
			case WIFI_P2P_ON:
				//remember to turn off group after stopping:
				TetheringService.stop(activity);
				activity.p2pManager.removeGroup(activity.p2pChannel, null);
				break;
			// Only the service stops here: the group is not removed, and pcs is reset to WIFI_ON.
			case GROUP_CREATED:
				TetheringService.stop(activity);
				//remember that no group is left:
				activity.wifiConfig.put("pcs", OrdinalEnumWriter.INSTANCE, WifiState.WIFI_ON);
				break;
			}
		}
	}
	
}
