/*
 * Home page handler for the turn-on button, which starts creating a WiFi Direct group. With no P2P
 * manager it stops after showing a toast. On API 29 or higher without fine location permission, it
 * shows a dialog whose OK button requests the permission, and the user then has to click again.
 * Otherwise it shows a start toast, reads an optional custom network name from wifiConfig, and
 * calls P2pHelper.createGroup with a new HotspotStartCallback and fresh holders.
 */
package app.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;
import androidutil.AndroidUtils;
import codec2.BooleanDecoder;
import codec2.StringDecoder;
import app.holder.ObjectHolder;
import app.wifi.p2p.P2pHelper;

class TurnOnClickListener implements View.OnClickListener {
    final HomeScreen parent;
    private final Main activity;

    TurnOnClickListener(HomeScreen parent, Main activity) {
        this.parent = parent;
        this.activity = activity;
    }

    @Override
    public void onClick(View v)  // turn on hotspot
    {
        if (activity.p2pManager == null) {
            AndroidUtils.showToastWithLength(activity, "Cannot access WiFi Direct!\nPlease try again later.", true);
            return;
        }

        // The SDK check comes first, so checkSelfPermission is never called on older releases; on
        // this path no group is created.
        if (Build.VERSION.SDK_INT >= 29 && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            AlertDialog.Builder permission = new AlertDialog.Builder(activity);
            permission.setTitle("Permissions");
            permission.setMessage("Starting with Android 10, apps are required to have permission to access the device's location to use Wi-Fi Direct.\n\nSecureTether does not record or use your location in any way, but it does need to ask for this permission to be able to create the hotspot.\n\nAfter granting the permission, please click the \"turn on tethering\" button again.");
            permission.setPositiveButton("OK", new PermissionRequestListener(this, activity));
            permission.show();
        } else {
            // The branches differ only in wording; the second toast adds a warning that startup
            // can take up to a minute.
            if (P2pHelper.lacksEnableP2p(activity.p2pManager))
                AndroidUtils.showToastWithLength(activity, "Turning on Wifi Direct and\nstarting SecureTether service...", true);
            else
                AndroidUtils.showToastWithLength(activity, "Turning on Wifi Direct and\nstarting SecureTether service...\nThis might take up to a minute!", true);

            String ssid = null;
            // ssid stays null on devices that cannot set the P2P device name, which also makes
            // namedP2p false.
            if (P2pHelper.supportsSetDeviceName(activity.p2pManager)) {
                ssid = (String) activity.wifiConfig.get("ssid", new StringDecoder());
            }
            // The == test compares references, so it holds only when get returns the Boolean.TRUE
            // instance itself; a null result counts as false.
            final boolean namedP2p = ssid != null && activity.wifiConfig.get("nssid", new BooleanDecoder()) == Boolean.TRUE;
            final ObjectHolder changed = new ObjectHolder(false);
            final ObjectHolder password = new ObjectHolder(null);
            // Each click makes new holders, so nothing from an earlier attempt carries over;
            // attempts starts at 1.
            final ObjectHolder attempts = new ObjectHolder(1);
            // A name is passed to createGroup only when namedP2p is true, while the callback still
            // receives ssid either way.
            P2pHelper.createGroup(activity, activity.p2pManager, activity.p2pChannel, (namedP2p ? ssid : null), new HotspotStartCallback(this, ssid, activity, changed, password, attempts));
        }
    }
}
