/*
 * Starts a purchase for the upgrade tier whose index is stored in the shared selectedIndex holder.
 * The UpgradeScreen's selectedLevel flag works as a busy guard: it is set here and cleared by
 * PurchaseCallback, so clicks made while a purchase is pending do nothing.
 */
package app.ui;

import android.view.View;

import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;
import app.callbacks.PairCallback;
import app.holder.ObjectHolder;
import messages.ProxyHeaderMessage;
import upgrade.UpgradeTier;

// start the purchase of the selected upgrade tier
class RowClickListener implements View.OnClickListener {
    final UpgradeScreen parent;
    private final Main activity;
    final private ObjectHolder selectedIndex;
    private final PairCallback callback;

    RowClickListener(UpgradeScreen parent, Main activity, ObjectHolder selectedIndex, PairCallback callback) {
        this.parent = parent;
        this.activity = activity;
        this.selectedIndex = selectedIndex;
        this.callback = callback;
    }

    @Override
    public void onClick(final View v) {
        // Also does nothing when hotspotOn is already true or when ipAddresses is null.
        if (!(Boolean) parent.selectedLevel.value && !activity.hotspotOn && activity.ipAddresses != null) {
            parent.selectedLevel.value = true;
            final UpgradeTier entry = activity.ipAddresses[(Integer) selectedIndex.value];
            try {
                // Analytics gets the 1-based tier number (index 0 logs 1) with currency and
                // rounded-down amount. If that throws, for example because entry.entry is null, it
                // logs the number alone.
                activity.analytics.visit(new ProxyHeaderMessage((Integer) selectedIndex.value + 1, false, entry.entry.currency, (int) entry.entry.amount));
            } catch (Exception e) {
                try {
                    activity.analytics.visit(new ProxyHeaderMessage((Integer) selectedIndex.value + 1, false));
                } catch (Exception ex) {
                }
            }
            // The purchase is dispatched even when both analytics attempts fail.
            entry.dispatch(callback);
        }
    }
}
