/*
 * Write driver for one tunnel session, submitted when the session is built and finished by
 * scheduleReconnect when it closes.
 */
package app.tunnel;

import app.net.callbacks.WriteCallback;
import net.pelvito.CountedTask;

final class ReconnectTask extends CountedTask {
    final AbstractTunnelSession session;

    ReconnectTask(AbstractTunnelSession session) {
        this.session = session;
    }

    public void scheduleReconnect() {
        this.finish(false);
    }

    @Override
    protected void invoke() {

    }

    @Override
    protected void execute() {
        // Passes the session as callback only when the scheduler has a ready entry, otherwise
        // null.
        this.session.codec.requestWrite((WriteCallback)(this.session.pipeline2.hasReadyEntry() ? this.session : null), this.session.session.maxPacketSize);
    }

    @Override
    protected boolean handleError(Exception e) {
        return false;
    }
}
