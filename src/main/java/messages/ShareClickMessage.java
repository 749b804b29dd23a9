/*
 * A SHARE_CLICK message carrying one int written by writeVarInt7; size reports a fixed 1 byte.
 */
package messages;

import app.wire.TaggedField;
import codec.wire.VarInts;

public class ShareClickMessage extends TaggedField {
    private final int value;

    public ShareClickMessage(int value) {
        super(MessageType.SHARE_CLICK);

        this.value = value;
    }

    public int size() {
        return 1;
    }

    public void writeTo(byte[] buffer, int offset) {
        VarInts.writeVarInt7(value, buffer, offset);
    }
}
