/*
 * Receives the outcome of an upgrade purchase and reports it to the user. onPair handles failure:
 * it maps the BillingError to a message, logs a ResultMessage carrying the error to analytics, and
 * shows an OK dialog. onValue handles success: it replaces the upgrade banner with the thank-you
 * banner, calls setWifiEnabled(true), logs a ResultMessage and shows a completion dialog. Both
 * paths end by clearing the UpgradeScreen's selectedLevel flag. RowClickListener sets that flag to
 * true before it dispatches a purchase, so clearing it lets the next row click start a new
 * purchase.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import app.billing.BillingError;
import app.callbacks.PairCallback;
import app.wifi.p2p.P2pHelper;
import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;
import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.R;
import messages.ResultMessage;

// implement the PairCallback to receive information about the purchase result
class PurchaseCallback implements PairCallback {
    private final Main activity;
    final UpgradeScreen parent;

    PurchaseCallback(UpgradeScreen parent, Main activity) {
        this.parent = parent;
        this.activity = activity;
    }

    @Override
    public void onPair(Object product, Object result) {
        // A null result makes the switch below throw NullPointerException, which happens before
        // selectedLevel is cleared.
        BillingError error = (BillingError) result;
        // Stays null for any BillingError constant the switch does not list, and the dialog then
        // shows only its title.
        String message = null;
        switch (error) {
            case SERVICE_NOT_AVAILABLE:
                message = "Google Play payment service unavailable.\n\n" + "Please try again later.\n\n" + "You will not be charged twice.";
                break;
            case SERVER_ERROR:
                message = "Google Play payment server error.\n\n" + "Please try again later.\n\n" + "You will not be charged twice.";
                break;
            case API_ERROR:
                message = "Google Play payment API error.\n\n" + "Please try again later.\n\n" + "You will not be charged twice.";
                break;
            case USER_CANCELLED:
                message = "Payment cancelled.\n\n" + "You have not been charged.";
                break;
            case NOT_ALLOWED:
                message = "Payment not allowed.\n\n" + "Please try again later.\n\n" + "You will not be charged twice.";
                break;
            case TIMEOUT:
                message = "Google Play payment timed out.\n\n" + "Please try again.\n\n" + "You will not be charged twice.";
                break;
        }
        // Analytics and dialog failures are caught and ignored so that selectedLevel is still
        // reset afterwards. The isFinishing check keeps a dialog from being shown on an activity
        // that is closing.
        try {
            activity.analytics.visit(new ResultMessage(error));
            if (!activity.isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("SecureTether");
                builder.setMessage(message);
                builder.setPositiveButton("OK", null);
                builder.setCancelable(true);
                builder.create().show();
            }
        } catch (Throwable e) {
        }
        parent.selectedLevel.value = false;
    }

    @Override
    public void onValue(Object product) {
        try {
            // Sets the three banners the same way StatusRefresher does when hotspotOn is true, so
            // the thank-you state shows at once.
            activity.findViewById(R.id.dUpgrade).setVisibility(View.GONE);  // upgrade banner
            activity.findViewById(R.id.dThankYou).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.dUnavailable).setVisibility(View.GONE);
            activity.setWifiEnabled(true);
            activity.analytics.visit(new ResultMessage());
            if (!activity.isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Upgrade complete!");
                // The shorter network name is mentioned only where the device can set the P2P
                // device name, the same check TurnOnClickListener makes before reading a custom
                // SSID.
                if (P2pHelper.supportsSetDeviceName(activity.p2pManager))
                    builder.setMessage("The ~\u200A" + activity.bufferLabel + "bps speed limit has been removed and, if you like, " + "you can now choose a shorter network name in the settings.\n\n" + "Thank you for your support!");
                else
                    builder.setMessage("The ~\u200A" + activity.bufferLabel + "bps speed limit has been removed.\n\n" + "Thank you for your support!");
                builder.setPositiveButton("OK", null);
                builder.setCancelable(true);
                builder.create().show();
            }
        } catch (Throwable e) {
        }
        // Reset even when the try block threw, as in onPair.
        parent.selectedLevel.value = false;
    }
}
