package addr;

import app.stats.BooleanCallback;

/** Pings an address on the client's behalf. */
public interface Prober {

    /**
     * Sends an echo request of the given payload size and reports, on another thread,
     * whether a reply came within the timeout.
     */
    void ping(byte[] address, int timeoutMillis, int size, BooleanCallback callback);
}
