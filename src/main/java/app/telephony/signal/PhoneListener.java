/*
 * Base listener that forwards service state and data activity callbacks as tasks to
 * AndroidUtils.runOnMainThread; subclasses add signal and connection handling.
 */
package app.telephony.signal;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import androidutil.AndroidUtils;

class PhoneListener extends PhoneStateListener {
    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        AndroidUtils.runOnMainThread(new ServiceStateTask(this, serviceState));
    }

    @Override
    public void onDataActivity(int dataActivity) {
        AndroidUtils.runOnMainThread(new DataActivityTask(this, dataActivity));
    }
}
