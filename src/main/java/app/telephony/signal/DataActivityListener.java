package app.telephony.signal;

/** Told when the phone's data activity (in, out, both, none, dormant) changes. */
public interface DataActivityListener {
    /**
     * Gets the state after the change.
     */
    void onDataActivityChanged(DataActivity activity);
}
