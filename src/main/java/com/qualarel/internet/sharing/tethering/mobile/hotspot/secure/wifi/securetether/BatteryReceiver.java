package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.link.Link;
import app.link.PowerSource;
import app.system.BatteryInfo;

class BatteryReceiver extends BroadcastReceiver {

    private final Link link;

    /**
     * Creates the receiver.
     *
     * @param link Link to update with battery information.
     */
    BatteryReceiver(Link link) {
        this.link = link;
    }

    /**
     * Method which will be run when the broadcast receiver receives a intent.
     *
     * @param context Context in which the receiver is running.
     * @param intent  The intent which will be fired by a system to the broadcast receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                BatteryInfo info = new BatteryInfo(intent);
                //
                // Update power source
                //
                switch (info.getPlugType()) {
                    case UNPLUGGED:
                        link.powerSource = PowerSource.UNPLUGGED;
                        break;
                    case AC:
                        link.powerSource = PowerSource.AC;
                        break;
                    case USB:
                        link.powerSource = PowerSource.USB;
                        break;
                    case WIRELESS:
                        link.powerSource = PowerSource.WIRELESS;
                        break;
                    default:
                        link.powerSource = PowerSource.UNKNOWN;
                        break;
                }
                //
                // Update battery percentage
                //
                Float level = info.getLevel();
                link.latitude = (level == null) ? Float.NaN : level * 100;
                //
                // Update temparature
                //
                Float temp = info.getTemperature();
                link.longitude = temp != null ? temp : Float.NaN;
                //
                // Update battery change counter
                //
                link.wifiRssi = (link.wifiRssi + 1) & 0x7FFFFFFF;
            }
        }
    }

}
