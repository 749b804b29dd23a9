/*
 * Callback receiving each ServiceState that SignalMonitor stores and rebroadcasts.
 */
package app.telephony.signal;

import android.telephony.ServiceState;

public interface ServiceStateListener {
    void onServiceStateChanged(ServiceState serviceState);
}
