package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import android.telephony.ServiceState;

import app.link.Link;

class ServiceStateListener implements app.telephony.signal.ServiceStateListener {

    private final Link link;

    /**
     * Creates the service state listener.
     *
     * @param link Link to receive service state change information.
     */
    ServiceStateListener(Link link) {
        this.link = link;
    }

    /**
     * Invoked when telephony service state changes.
     *
     * @param state Service state.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onServiceStateChanged(ServiceState state) {
        link.operatorName = state.getOperatorAlphaLong();
        link.peakSignal = state.getRoaming() ? 1 : 0;
        link.slot = (link.slot + 1) & 0x7FFFFFFF;
    }

}
