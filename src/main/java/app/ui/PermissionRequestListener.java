/*
 * Positive-button handler for the location permission dialog that TurnOnClickListener builds:
 * pressing OK asks the system for fine location access.
 */
package app.ui;

import android.Manifest;
import android.content.DialogInterface;

import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;

class PermissionRequestListener implements DialogInterface.OnClickListener {
    private final Main activity;
    final TurnOnClickListener parent;

    PermissionRequestListener(TurnOnClickListener parent, Main activity) {
        this.parent = parent;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 12345 is the request code the activity gets back with the permission result;
        // requestPermissions needs API 23, which holds because the dialog is only built on API 29
        // or higher.
        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 12345);
    }
}
