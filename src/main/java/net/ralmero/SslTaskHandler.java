/*
 * A FlagTask whose execution reruns the owner's handshake step, and which finishes when the last
 * delegated engine task reports completion.
 */
package net.ralmero;

import net.pelvito.FlagTask;

class SslTaskHandler extends FlagTask {

    final SslConnection owner;

    SslTaskHandler(SslConnection owner) {
        super();
        this.owner = owner;
    }

    @Override
    protected void execute() {
        owner.doHandshake();
    }

    @Override
    protected void invoke() { }

    @Override
    protected boolean handleError(Exception x) { return false; }

    public void onTasksDone() { finish(); }

}
