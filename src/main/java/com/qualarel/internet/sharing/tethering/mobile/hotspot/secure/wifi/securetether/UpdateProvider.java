package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import analytics.AnalyticsProvider;

/**
 * Update provider for SecureTether Wi-Fi.
 */
public class UpdateProvider extends AnalyticsProvider {

    /**
     * Creates the provider.
     */
    public UpdateProvider() {
        super((byte) 1, "com.secure-tether.updates.wifi", "stwu1", UpdateService.class);
    }

}
