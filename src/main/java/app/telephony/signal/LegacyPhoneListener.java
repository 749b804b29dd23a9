/*
 * Listener chosen below API level 7: it wraps each single-value signal reading and each connection
 * state change in a task and hands it to AndroidUtils.runOnMainThread.
 */
package app.telephony.signal;

import androidutil.AndroidUtils;

class LegacyPhoneListener extends PhoneListener {
    LegacyPhoneListener() {
    }

    @Override
    public void onSignalStrengthChanged(int dbm) {
        AndroidUtils.runOnMainThread(new LegacySignalTask(this, dbm));
    }

    @Override
    public void onDataConnectionStateChanged(int state) {
        AndroidUtils.runOnMainThread(new LegacyDataConnectionTask(this, state));
    }
}
