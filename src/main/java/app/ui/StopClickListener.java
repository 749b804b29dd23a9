/*
 * Click handler tied to the upgrade page: each click logs a RateClickMessage when analytics is
 * set, then calls run on the activity's billing object whether or not anything was logged.
 */
package app.ui;

import android.view.View;

import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;
import messages.RateClickMessage;

class StopClickListener implements View.OnClickListener {
    final UpgradeScreen parent;
    private final Main activity;

    StopClickListener(UpgradeScreen parent, Main activity) {
        this.parent = parent;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.analytics != null)
            activity.analytics.visit(new RateClickMessage());
        activity.billing.run();
    }
}
