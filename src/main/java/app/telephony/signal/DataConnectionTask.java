/*
 * Deferred work item for a data connection event: when run it decodes the event's state and
 * network type codes and passes both to SignalMonitor.notifyConnectionState.
 */
package app.telephony.signal;

class DataConnectionTask implements Runnable {
    private final int state;
    private final int networkType;
    final SignalStrengthPhoneListener owner;

    DataConnectionTask(SignalStrengthPhoneListener owner, int state, int networkType) {
        this.owner = owner;
        this.state = state;
        this.networkType = networkType;
    }

    @Override
    public void run() {
        SignalMonitor.notifyConnectionState(ConnectionState.fromCode(state), NetworkType.fromCode(networkType));
    }
}
