/*
 * Deferred work item holding a ServiceState from a callback; when run it passes the object
 * unchanged to SignalMonitor.notifyServiceState.
 */
package app.telephony.signal;

import android.telephony.ServiceState;

class ServiceStateTask implements Runnable {
    private final ServiceState serviceState;
    final PhoneListener owner;

    ServiceStateTask(PhoneListener owner, ServiceState serviceState) {
        this.owner = owner;
        this.serviceState = serviceState;
    }

    @Override
    public void run() {
        SignalMonitor.notifyServiceState(serviceState);
    }
}
