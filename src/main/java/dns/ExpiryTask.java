/*
 * Periodically closes each ClientConnection in the proxy's map whose expiry time has been reached.
 */
package dns;

import java.util.Collection;

import net.pelvito.CountedTask;

final class ExpiryTask extends CountedTask {
    private final DnsProxy proxy;
    
    ExpiryTask(DnsProxy proxy, int interval) {
        super(interval);
        this.proxy = proxy;
    }

    @Override
    protected void execute() {
        long now;

        now = proxy.clock.now();
        for (ClientConnection conn : (Collection<ClientConnection>)proxy.connections.values()) {
            // Comparing the difference with zero, rather than comparing the two times directly,
            // stays correct if the clock values wrap around.
            if (now - conn.expiry >= 0) {
                conn.requestClose(true);
            }
        }
    }

    @Override
    protected boolean handleError(Exception e) {
        return false;
    }

    @Override
    protected void invoke() {}
}
