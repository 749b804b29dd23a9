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
        super("com.secure-tether.updates.wifi", "http://updates.vendor.example/r");
    }

}
