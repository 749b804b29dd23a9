package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import analytics.UpdateAlarmReceiver;

/**
 * Update service for SecureTether Wi-Fi.
 */
public class UpdateService extends UpdateAlarmReceiver {

    /**
     * Creates the service.
     */
    public UpdateService() {
        // the endpoint: this one, unless the setting "securetether.updates" gives another
        super("com.secure-tether.updates.wifi", System.getProperty("securetether.updates", "http://updates.vendor.example/r"));
    }

}
