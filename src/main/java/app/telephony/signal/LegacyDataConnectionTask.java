/*
 * Deferred work item for a data connection event that carries only a state code; the network type
 * comes from querying SignalMonitor.telephonyManager when the task runs, not when the event fired.
 */
package app.telephony.signal;

class LegacyDataConnectionTask implements Runnable {
    private final int state;
    final LegacyPhoneListener owner;

    LegacyDataConnectionTask(LegacyPhoneListener owner, int state) {
        this.owner = owner;
        this.state = state;
    }

    @Override
    public void run() {
        SignalMonitor.notifyConnectionState(ConnectionState.fromCode(state), NetworkType.fromCode(SignalMonitor.telephonyManager.getNetworkType()));
    }
}
