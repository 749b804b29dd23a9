/*
 * Checked-change handler on the settings page: every time the welcome toggle changes, it stores
 * the new state in main.wifiConfig under "welcome", boxed and written with BooleanSerializer.
 */
package app.ui;

import android.widget.CompoundButton;

import com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.Main;

import codec2.BooleanSerializer;

/**
* Handle welcome toggle changes
*/
class WelcomeToggleListener
    implements CompoundButton.OnCheckedChangeListener
{

    WelcomeToggleListener(SettingsPage owner, Main main)
    {
        this.owner = owner;
        this.main = main;
    }

    final SettingsPage owner;

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        main.wifiConfig.put("welcome", BooleanSerializer.INSTANCE, Boolean.valueOf(b));
    }

    private final Main main;

}
