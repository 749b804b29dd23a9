package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import java.net.Inet4Address;
import java.net.InetAddress;

import app.link.Link;
import app.net.AddressCallback;
import net.NetUtils;
import net.prinemex.Address;

class AddressListener implements AddressCallback {

    private final Link link;

    final ConnectivityReceiver receiver;

    /**
     * Creates listener for an address.
     *
     * @param receiver Receiver that requested the address.
     * @param link     Link to receive the address.
     */
    AddressListener(ConnectivityReceiver receiver, Link link) {
        this.receiver = receiver;
        this.link = link;
    }

    /**
     * Invoked when an address has been obtained.
     *
     * @param address Address obtained.
     */
    @Override
    public void onAddress(InetAddress address) {
        link.currentRoute = (address instanceof Inet4Address) ? new Address(address.getAddress()) : null;
        link.scanResults = NetUtils.listAddresses(false, false, false);
        link.cellId = (link.cellId + 1) & 0x7FFFFFFF;
    }
}
