package app.runtime;

import addr.Prober;
import app.stats.BooleanCallback;
import java.net.InetAddress;

/** The service's prober: the platform's reachability test, one thread per ping. */
public final class Scheduler implements Prober {
    public static final Scheduler DEFAULT = new Scheduler();

    private Scheduler() {
    }

    @Override
    public void ping(byte[] address, int timeoutMillis, int size, BooleanCallback callback) {
        // isReachable blocks for up to timeoutMillis, so each ping runs on its own thread. The
        // callback runs on that thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean reachable;
                try {
                    reachable = InetAddress.getByAddress(address).isReachable(timeoutMillis);
                } catch (Exception e) {
                    // Any failure, such as an address of bad length, counts as unreachable, so the
                    // callback always runs exactly once.
                    reachable = false;
                }
                callback.onResult(reachable);
            }
        }, "Ping");
        thread.setDaemon(true);
        thread.start();
    }
}
