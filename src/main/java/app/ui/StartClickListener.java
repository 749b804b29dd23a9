package app.ui;

import android.view.View;

import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;

class StartClickListener implements View.OnClickListener {
    private final Main activity;
    final UpgradeScreen parent;

    StartClickListener(UpgradeScreen parent, Main activity) {
        this.parent = parent;
        this.activity = activity;
    }

    /**
     * Each click calls keyStore.fetch(true, null) again; repeated taps are not filtered here.
     */
    @Override
    public void onClick(View v) {
        activity.keyStore.fetch(true, null);
    }
}
