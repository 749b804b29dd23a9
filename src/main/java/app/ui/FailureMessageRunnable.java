/*
 * Runnable that shows a long toast naming the P2pError reason when turning on Wi-Fi Direct and
 * starting the service fails. It holds the reason given at construction, so it can be posted and
 * run later.
 */
package app.ui;

import androidutil.AndroidUtils;
import app.wifi.p2p.P2pError;
import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;

/** runnable that shows failure message in the user interface. */
class FailureMessageRunnable implements Runnable {
	private final Main activity;
	private final P2pError reason;
	final HotspotStartCallback parent;
	
	FailureMessageRunnable(HotspotStartCallback parent, Main activity, P2pError reason) {
		this.parent = parent;
		this.activity = activity;
		this.reason = reason;
	}

	@Override
	public void run() {
		//show error message:
		AndroidUtils.showToastWithLength(activity,
				"Failed to turn on Wifi Direct and\n"
						+ "start SecureTether service!\n"
						+ "(Reason: " + reason
						+ ")",
				true);
	}
	
}
