/*
 * Click handler on the settings page: it saves a network name into main.wifiConfig and shows a
 * toast saying the change applies only after the tethering service restarts.
 */
package app.ui;

import android.view.View;

import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;

import app.holder.ObjectHolder;
import androidutil.AndroidUtils;
import codec2.BooleanSerializer;
import codec2.StringSerializer;

/**
 * Handle ssid button clicks
 */
class SsidClickListener
    implements View.OnClickListener
{

    SsidClickListener(SettingsPage owner, Main main, boolean isUserPrefix, ObjectHolder ssidHolder)
    {
        this.owner = owner;
        this.main = main;
        // Fixed when the listener is built; it decides whether the held name is saved as is or
        // with the prefix.
        this.useCustomName = isUserPrefix;
        this.ssidHolder = ssidHolder;
    }

    final SettingsPage owner;

    /**
     * The holder's value is read at click time and cast to String. With useCustomName false,
     * "Cafe" is saved as "SecureTether-Cafe". The "nssid" flag is set to true in both cases.
     */
    @Override
    public void onClick(View v) {
        // ~ save config
        main.wifiConfig.put( "ssid", StringSerializer.INSTANCE, useCustomName ? (String) ssidHolder.value : "SecureTether-" + (String) ssidHolder.value);
        main.wifiConfig.put( "nssid", BooleanSerializer.INSTANCE, true );
        // ~ will have effect after next restart
        AndroidUtils.showToastWithLength( main, "Network name updated.\nRestart tethering service to apply." ,false);
    }

    private final Main main;

    private final boolean useCustomName;

    private final ObjectHolder ssidHolder;

}
