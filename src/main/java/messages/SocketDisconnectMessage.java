/*
 * A SOCKET_DISCONNECT message carrying four long values, written one after another with
 * writeVarLong42; size reports a fixed 24 bytes. ConnectionHandler fills the four fields, in
 * order, from the long, medium, short and extra timeout counts.
 */
package messages;

import app.wire.TaggedField;
import codec.wire.VarInts;

public class SocketDisconnectMessage extends TaggedField {
    private final long rxBytes;
    private final long txBytes;
    private final long rxPackets;
    private final long txPackets;

    public SocketDisconnectMessage(long rxBytes, long txBytes, long rxPackets, long txPackets) {
        super(MessageType.SOCKET_DISCONNECT);

        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        this.rxPackets = rxPackets;
        this.txPackets = txPackets;
    }

    public int size() {
        return 24;
    }

    public void writeTo(byte[] buffer, int offset) {
        // Each write returns its length, so offset moves past each value before the next one is
        // written.
        offset += VarInts.writeVarLong42(rxBytes, buffer, offset);
        offset += VarInts.writeVarLong42(txBytes, buffer, offset);
        offset += VarInts.writeVarLong42(rxPackets, buffer, offset);
        VarInts.writeVarLong42(txPackets, buffer, offset);
    }
}
