package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

/**
 * Indicates that an item is refreshable.
 */
public interface Refreshable {

    /**
     * Refresh the item.
     */
    void refresh();
}
