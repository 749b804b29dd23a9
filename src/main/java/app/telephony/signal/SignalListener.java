/*
 * Callback for signal changes; dbm is null when the sender had no usable reading.
 */
package app.telephony.signal;

public interface SignalListener {
    void onSignalChanged(Integer dbm, int level);
}
