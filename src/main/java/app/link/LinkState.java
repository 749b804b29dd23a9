package app.link;

/** The state of the phone's own connection to the internet. */
public enum LinkState {
    /**
     * Link holds UNKNOWN until a state is reported.
     */
    CONNECTING, CONNECTED, SUSPENDED, DISCONNECTING, DISCONNECTED, UNKNOWN
}
