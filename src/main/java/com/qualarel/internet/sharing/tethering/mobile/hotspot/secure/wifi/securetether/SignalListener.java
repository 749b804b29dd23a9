package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import app.link.Link;

class SignalListener implements app.telephony.signal.SignalListener {

    private final Link link;

    /**
     * Creates listener for signal strength.
     *
     * @param link Link to receive signal information.
     */
    SignalListener(Link link) {
        this.link = link;
    }

    /**
     * Invoked when a signal strength measurement is received.
     *
     * @param power    Raw signal value received (null if unknown).
     * @param strength Signal strength.
     */
    @Override
    public void onSignalChanged(Integer power, int strength) {
        link.minSignal = strength;
        link.maxSignal = power == null ? Integer.MAX_VALUE : power;
        link.channel = 0x7FFFFFFF & (link.channel + 1);
    }

}
