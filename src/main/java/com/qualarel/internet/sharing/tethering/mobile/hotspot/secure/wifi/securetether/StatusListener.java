package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import java.net.InetAddress;

/**
 * Service status listener.
 */
public interface StatusListener {

    /**
     * Invoked when a service attempts to refresh status.
     */
    void onRefresh();

    /**
     * Invoked when a service is connected to WiFi.
     *
     * @param wifiSsid Wi-Fi SSID.
     * @param passkey  Shared passkey.
     * @param route    Host address.
     */
    void onConnected(String wifiSsid, String passkey, InetAddress route);
}
