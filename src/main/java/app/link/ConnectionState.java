package app.link;

/** Where a flow through a tunnel stands. */
public enum ConnectionState {
    /**
     * Every flow starts in CONNECTING; see Timeout.state.
     */
    CONNECTING, ESTABLISHED, PAUSED, CLOSING, CLOSED, FAILED, ABORTED
}
