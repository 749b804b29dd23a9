/*
 * Completes a ping to a non-local destination. On success it queues the prepared echo reply
 * through sendIcmp; on any result it wakes the handler's dispatcher when one is set.
 */
package net.ip;

import app.stats.BooleanCallback;
import net.prinemex.Address;

class PingCallback implements BooleanCallback {
    final IpPacketHandler owner;
    private final Address source;
    private final Address destination;
    private final byte type;
    private final byte[] payload;

    PingCallback(IpPacketHandler owner, Address source, Address destination, byte type, byte[] payload) {
        this.owner = owner;
        this.source = source;
        this.destination = destination;
        this.type = type;
        this.payload = payload;
    }

    @Override
    public void onResult(boolean result) {
        System.out.println("Ping result: " + result);
        if(result) {
            owner.sendIcmp(source, destination, type, payload);
        }
        // Also wakes the dispatcher when the probe failed and nothing was queued.
        if(owner.dispatcher != null) {
            owner.dispatcher.wakeup();
        }
    }
}
