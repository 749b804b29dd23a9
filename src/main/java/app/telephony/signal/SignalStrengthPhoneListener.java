/*
 * Listener chosen from API level 7 up: it wraps each SignalStrength snapshot, and each connection
 * change with its network type, in a task for AndroidUtils.runOnMainThread.
 */
package app.telephony.signal;

import android.telephony.SignalStrength;

import androidutil.AndroidUtils;

class SignalStrengthPhoneListener extends PhoneListener {
    SignalStrengthPhoneListener() {
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        AndroidUtils.runOnMainThread(new SignalStrengthTask(this, signalStrength));
    }

    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
        AndroidUtils.runOnMainThread(new DataConnectionTask(this, state, networkType));
    }
}
