/*
 * Refreshable that redraws the upgrade page's banners based on the activity's hotspotOn flag. When
 * the flag is true, the thank-you banner replaces the upgrade banner. Otherwise the upgrade banner
 * shows and each of the first four tiers gets its rounded price and currency written to its row.
 * The price becomes the row's value and also appears in its label with the matching level suffix.
 */
package app.ui;

import android.view.View;

import app.text.TextUtils;
import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;
import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.R;
import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Refreshable;
import upgrade.UpgradeTier;

// refresh the upgrade banners and prices
class StatusRefresher implements Refreshable {
    private final Main activity;
    private final SpeedOptionView[] rows;

    final UpgradeScreen parent;

    StatusRefresher(UpgradeScreen parent, Main activity, SpeedOptionView[] rows) {
        this.parent = parent;
        this.activity = activity;
        this.rows = rows;
    }

    @Override
    public void refresh() {
        // update the upgrade banners and buttons
        if (activity.hotspotOn) {
            activity.findViewById(R.id.dUpgrade).setVisibility(View.GONE);  // upgrade banner
            activity.findViewById(R.id.dThankYou).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.dUnavailable).setVisibility(View.GONE);
        } else {
            activity.findViewById(R.id.dUpgrade).setVisibility(View.VISIBLE);  // upgrade banner
            activity.findViewById(R.id.dThankYou).setVisibility(View.GONE);
            activity.findViewById(R.id.dUnavailable).setVisibility(View.GONE);

            // format the prices in the upgrade banner
            for (int i = 0; i < 4; ++i) {
                UpgradeTier address = activity.ipAddresses[i];
                SpeedOptionView button = rows[i];
                // Adding 0.5 before the int cast rounds non-negative amounts to the nearest whole
                // unit, e.g. 4.49 gives 4 and 4.5 gives 5.
                int locPrice = (int) (address.entry.amount + 0.5);
                // Character 0x2009 is the Unicode thin space, used here as the digit-group
                // separator.
                String price = TextUtils.formatWithSeparator(locPrice, (char) 0x2009)
                        + " " + address.entry.currency;
                // setValue passes the price on to the listener only for the selected row.
                button.setValue(price);
                button.label.setText(price + UpgradeScreen.levelLabels[i]);
            }
        }
    }
}
