/*
 * Dialog button handler that logs a RateClickMessage when analytics is present and then runs
 * activity.billing. The billing call happens even without analytics, so missing analytics never
 * blocks it.
 */
package app.ui;

import android.content.DialogInterface;

import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;
import messages.RateClickMessage;

class StopConfirmListener implements DialogInterface.OnClickListener {
	private final Main activity;
	final HomeScreen parent;
	
	StopConfirmListener(HomeScreen parent, Main activity) {
		this.parent = parent;
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		//print message to log to update statistics:
		if (activity.analytics != null)
			activity.analytics.visit(new RateClickMessage());
		//rate app:
		activity.billing.run();
	}
	
}
