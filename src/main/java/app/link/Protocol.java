package app.link;

/** The transport of a flow through a tunnel. */
public enum Protocol {
    /**
     * A flow's protocol is final in Timeout and never changes.
     */
    TCP, UDP
}
