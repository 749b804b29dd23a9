/*
 * Static hub that collects signal, service state, data connection and data activity events and
 * fans each out to its own listener list. The first add*Listener call obtains the TelephonyManager
 * and runs ListenerRegistration; later adds skip that. Each notify method stores the newest value
 * and calls every listener under that list's lock, and each add replays a stored value to the new
 * listener, so late subscribers start from current state.
 */
package app.telephony.signal;

import android.content.Context;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import androidutil.AndroidUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SignalMonitor {
    /**
     * Raw lists, each guarded by synchronizing on itself; elements are cast to the matching
     * listener interface when notified.
     */
    private static final List signalListeners = new ArrayList();
    private static final List serviceStateListeners = new ArrayList();
    private static final List connectionListeners = new ArrayList();
    private static final List dataActivityListeners = new ArrayList();
    /**
     * Last values, kept so newly added listeners can be brought up to date; signal values are
     * written under the signalListeners lock, connection values under the connectionListeners
     * lock.
     */
    private static Integer lastDbm;
    private static int lastLevel;
    private static ConnectionState connectionState;
    private static NetworkType networkType;
    private static DataActivity dataActivity;
    /**
     * Set on the first startListening and read by ListenerRegistration and
     * LegacyDataConnectionTask.
     */
    static TelephonyManager telephonyManager = null;
    /**
     * Set by ListenerRegistration for each event kind the platform accepted.
     */
    static boolean signalStrengthListening = false;
    static boolean serviceStateListening = false;
    static boolean dataConnectionListening = false;
    static boolean dataActivityListening = false;
    /**
     * Separates "no signal report yet" from a stored null dBm, which is a valid report.
     */
    private static boolean initialized = false;
    private static ServiceState lastServiceState = null;
    private static boolean connectionStateKnown = false;
    private static boolean started = false;

    public SignalMonitor() {
    }

    public static boolean addSignalListener(Context context, SignalListener listener) {
        // If listening cannot start because no TelephonyManager is available, the listener is not
        // added and false is returned.
        if(!started && !startListening(context)) {
            return false;
        } else {
            synchronized(signalListeners) {
                signalListeners.add(listener);
                // Replay happens inside the lock, so a concurrent notifySignal cannot slip a value
                // between the add and the replay.
                if(initialized) {
                    listener.onSignalChanged(lastDbm, lastLevel);
                }

                return true;
            }
        }
    }

    static void notifySignal(Integer dbm, int level) {
        synchronized(signalListeners) {
            initialized = true;
            lastDbm = dbm;
            lastLevel = level;
            Iterator iterator = signalListeners.iterator();

            while(iterator.hasNext()) {
                SignalListener listener = (SignalListener)iterator.next();
                listener.onSignalChanged(dbm, level);
            }

        }
    }

    public static boolean addServiceStateListener(Context context, ServiceStateListener listener) {
        if(!started && !startListening(context)) {
            return false;
        } else {
            synchronized(serviceStateListeners) {
                serviceStateListeners.add(listener);
                // A null lastServiceState means no event has arrived yet, so nothing is replayed.
                if(lastServiceState != null) {
                    listener.onServiceStateChanged(lastServiceState);
                }

                return true;
            }
        }
    }

    static void notifyServiceState(ServiceState serviceState) {
        synchronized(serviceStateListeners) {
            lastServiceState = serviceState;
            Iterator iterator = serviceStateListeners.iterator();

            while(iterator.hasNext()) {
                ServiceStateListener listener = (ServiceStateListener)iterator.next();
                listener.onServiceStateChanged(serviceState);
            }

        }
    }

    public static boolean addConnectionStateListener(Context context, ConnectionStateListener listener) {
        if(!started && !startListening(context)) {
            return false;
        } else {
            synchronized(connectionListeners) {
                connectionListeners.add(listener);
                if(connectionStateKnown) {
                    listener.onConnectionStateChanged(connectionState, networkType);
                }

                return true;
            }
        }
    }

    /**
     * State and type are stored as a pair, so a replay never mixes values from different events.
     */
    static void notifyConnectionState(ConnectionState state, NetworkType type) {
        synchronized(connectionListeners) {
            connectionStateKnown = true;
            connectionState = state;
            networkType = type;
            Iterator iterator = connectionListeners.iterator();

            while(iterator.hasNext()) {
                ConnectionStateListener listener = (ConnectionStateListener)iterator.next();
                listener.onConnectionStateChanged(state, type);
            }

        }
    }

    /**
     * Stores the latest activity, then notifies the data activity listeners in registration order.
     */
    static void notifyDataActivity(DataActivity da) {
        synchronized(dataActivityListeners) {
            dataActivity = da;
            Iterator iterator = dataActivityListeners.iterator();

            while(iterator.hasNext()) {
                DataActivityListener listener = (DataActivityListener)iterator.next();
                listener.onDataActivityChanged(da);
            }

        }
    }

    /**
     * Returns false only when the system service lookup yields null; otherwise registration runs
     * inline on the main thread or is handed to AndroidUtils.runOnMainThread, and started is set
     * in both cases even if the handed-off task has not run yet.
     */
    private static boolean startListening(Context context) {
        if(telephonyManager == null) {
            telephonyManager = (TelephonyManager)context.getSystemService("phone");
        }

        if(telephonyManager == null) {
            return false;
        } else {
            Runnable task = new ListenerRegistration();
            if(AndroidUtils.isMainThread()) {
                task.run();
            } else {
                AndroidUtils.runOnMainThread(task);
            }

            started = true;
            return true;
        }
    }

    // Bar level (0-4) from CDMA dBm and Ec/Io, taking the weaker of the two.
    public static int cdmaLevel(int cdmaLevel0, int cdmaLevel1) {
        // Example: cdmaLevel(-90, -120) rates -90 dBm as 2 (at least -95) and -120 as 2 (at least
        // -130), returning 2.
        cdmaLevel0 = cdmaLevel0 >= -75?4:(cdmaLevel0 >= -85?3:(cdmaLevel0 >= -95?2:(cdmaLevel0 >= -100?1:0)));
        cdmaLevel1 = cdmaLevel1 >= -90?4:(cdmaLevel1 >= -110?3:(cdmaLevel1 >= -130?2:(cdmaLevel1 >= -150?1:0)));
        return Math.min(cdmaLevel0, cdmaLevel1);
    }

    // Bar level (0-4) from EVDO dBm and SNR, taking the weaker of the two.
    public static int evdoLevel(int dbm, int snr) {
        // Example: evdoLevel(-70, 4) gives 3 for -70 dBm (at least -75) and 2 for SNR 4 (at least
        // 3), returning 2.
        dbm = dbm >= -65?4:(dbm >= -75?3:(dbm >= -90?2:(dbm >= -105?1:0)));
        snr = snr >= 7?4:(snr >= 5?3:(snr >= 3?2:(snr >= 1?1:0)));
        return Math.min(dbm, snr);
    }
}
