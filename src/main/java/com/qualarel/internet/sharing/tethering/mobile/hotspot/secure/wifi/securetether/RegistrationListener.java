package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import app.link.Link;
import app.link.LinkState;
import app.link.RadioTechnology;
import app.telephony.signal.ConnectionState;
import app.telephony.signal.ConnectionStateListener;
import app.telephony.signal.NetworkType;

class RegistrationListener implements ConnectionStateListener {

    private final Link link;

    /**
     * Creates the registration listener.
     *
     * @param link Link to receive registration information.
     */
    RegistrationListener(Link link) {
        this.link = link;
    }

    /**
     * Invoked when connection or data state changes.
     *
     * @param state       Connection state.
     * @param networkType Network type being used.
     */
    @Override
    public void onConnectionStateChanged(ConnectionState state, NetworkType networkType) {
        link.radioTechnology = RadioTechnology.fromCode(networkType.ordinal());
        switch (state) {
            case DISCONNECTED:
                link.dataState = LinkState.DISCONNECTED;
                break;
            case CONNECTING:
                link.dataState = LinkState.CONNECTING;
                break;
            case CONNECTED:
                link.dataState = LinkState.CONNECTED;
                break;
            case SUSPENDED:
                link.dataState = LinkState.SUSPENDED;
                break;
            default:
                link.dataState = LinkState.UNKNOWN;
                break;
        }
        link.towerId = (link.towerId + 1) & 0x7FFFFFFF;
    }

}
