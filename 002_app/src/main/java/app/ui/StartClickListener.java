package app.ui;

import android.view.View;

import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;

class StartClickListener implements View.OnClickListener {
    private final Main activity;
    final SpeedPanel parent;

    StartClickListener(SpeedPanel parent, Main activity) {
        this.parent = parent;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.keyStore.update(true, null);
    }
}
