/*
 * Callback that SignalMonitor calls with a data connection state and the network type paired with
 * it.
 */
package app.telephony.signal;

public interface ConnectionStateListener {
    void onConnectionStateChanged(ConnectionState connectionState, NetworkType networkType);
}
