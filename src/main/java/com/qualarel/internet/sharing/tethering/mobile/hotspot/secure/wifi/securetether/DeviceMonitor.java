package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import app.link.Link;
import app.telephony.signal.SignalMonitor;

/**
 * Monitors telephony and other device information.
 */
public class DeviceMonitor {

    /**
     * Registers receivers for device information.
     *
     * @param context Context in which to register receivers.
     * @param link    Link to record device data.
     */
    public static void register(Context context, Link link) {
        context.registerReceiver(new BatteryReceiver(link), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        context.registerReceiver(new ConnectivityReceiver(link), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        SignalMonitor.addSignalListener(context, new SignalListener(link));
        SignalMonitor.addConnectionStateListener(context, new RegistrationListener(link));
        SignalMonitor.addServiceStateListener(context, new ServiceStateListener(link));
    }

}
