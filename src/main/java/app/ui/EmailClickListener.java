/*
 * Click handler tied to the help page: each click hands the activity's updater a mailto string
 * with a preset subject query parameter, so the address and subject travel together as one value.
 */
package app.ui;

import android.view.View;

import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;

class EmailClickListener implements View.OnClickListener {
    final HelpScreen parent;
    private final Main activity;

    EmailClickListener(HelpScreen parent, Main activity) {
        this.parent = parent;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.updater.accept("mailto:support@appsupport.example?subject=[SecureTether WiFi]");
    }
}
