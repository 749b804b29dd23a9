/*
 * Click handler tied to the help page: each click hands a fixed contact web address to the
 * activity's updater, which accepts a string.
 */
package app.ui;

import android.view.View;

import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;

class ContactClickListener implements View.OnClickListener {
    final HelpScreen parent;
    private final Main activity;

    ContactClickListener(HelpScreen parent, Main activity) {
        this.parent = parent;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.updater.accept("http://contact.appsupport.example");
    }
}
