/*
 * Translates TelephonyManager data connection state codes into a small enum that SignalMonitor
 * hands to connection listeners; codes outside the four known ones become UNKNOWN.
 */
package app.telephony.signal;

import android.telephony.TelephonyManager;

public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    SUSPENDED,
    UNKNOWN;

    /**
     * Maps by named constant, so TelephonyManager.DATA_CONNECTED yields CONNECTED, and any other
     * int, including negatives, yields UNKNOWN.
     */
    public static ConnectionState fromCode(int connectionState) {
        ConnectionState cs;

        switch(connectionState) {
            case TelephonyManager.DATA_DISCONNECTED:
                cs = DISCONNECTED;
                break;
            case TelephonyManager.DATA_CONNECTING:
                cs = CONNECTING;
                break;
            case TelephonyManager.DATA_CONNECTED:
                cs = CONNECTED;
                break;
            case TelephonyManager.DATA_SUSPENDED:
                cs = SUSPENDED;
                break;
            default:
                cs = UNKNOWN;
        }

        return cs;
    }
}
