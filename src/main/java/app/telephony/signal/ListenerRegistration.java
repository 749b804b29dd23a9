/*
 * Registers one phone listener with the shared TelephonyManager and records in SignalMonitor's
 * four flags which event kinds were accepted. It first asks for all four kinds in one listen call;
 * if that throws, it tries each kind alone and then registers the accepted ones together.
 */
package app.telephony.signal;

import android.os.Build;

class ListenerRegistration implements Runnable {
    public ListenerRegistration() {
    }

    @Override
    public void run() {
        int flags;
        PhoneListener listener;
        // Below API level 7 the legacy listener is used with bit 2, otherwise
        // SignalStrengthPhoneListener with bit 256; either value is the signal bit whose
        // acceptance sets signalStrengthListening.
        if(Build.VERSION.SDK_INT < 7) {
            flags = 2;
            listener = new LegacyPhoneListener();
        } else {
            flags = 256;
            listener = new SignalStrengthPhoneListener();
        }

        try {
            // The flags are set only after listen returns, so a throw here leaves all four false
            // for the fallback path.
            SignalMonitor.telephonyManager.listen(listener, flags | 1 | 1 << 6 | 1 << 7);
            SignalMonitor.signalStrengthListening = true;
            SignalMonitor.serviceStateListening = true;
            SignalMonitor.dataConnectionListening = true;
            SignalMonitor.dataActivityListening = true;
        } catch (Throwable e) {
            // Try each event on its own, then register the ones that were accepted together.
            int failedFlags = 0;

            try {
                SignalMonitor.telephonyManager.listen(listener, flags);
                failedFlags |= flags;
                SignalMonitor.signalStrengthListening = true;
            } catch (Throwable ignored) {
            }

            try {
                SignalMonitor.telephonyManager.listen(listener, 1);
                failedFlags |= 1;
                SignalMonitor.serviceStateListening = true;
            } catch (Throwable ignored) {
            }

            try {
                SignalMonitor.telephonyManager.listen(listener, 1 << 6);
                failedFlags |= 1 << 6;
                SignalMonitor.dataConnectionListening = true;
            } catch (Throwable ignored) {
            }

            try {
                SignalMonitor.telephonyManager.listen(listener, 1 << 7);
                failedFlags |= 1 << 7;
                SignalMonitor.dataActivityListening = true;
            } catch (Throwable ignored) {
            }

            // Skipped when no trial call succeeded; otherwise, e.g., accepting only bits 1 and 1
            // << 7 ends with one listen call for both.
            if(failedFlags > 0) {
                try {
                    SignalMonitor.telephonyManager.listen(listener, failedFlags);
                } catch (Throwable ignored) {
                }
            }
        }

    }
}
