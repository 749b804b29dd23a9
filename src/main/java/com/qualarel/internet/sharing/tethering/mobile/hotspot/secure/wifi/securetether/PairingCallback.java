package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

/**
 * Callback for when a paring completes.
 */
public interface PairingCallback {

    /**
     * Success flag.
     *
     * @param success True if paring was successful.
     */
    void onResult(boolean success);
}
